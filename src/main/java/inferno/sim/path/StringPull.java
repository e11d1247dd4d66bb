package inferno.sim.path;

import inferno.data2.ASplitComponent;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** Performs string pulling on a path */
public class StringPull {
	/** 
	 * Nearest points between two finite line segments, found by projecting
	 * each segment endpoint onto the other segment
	 * 
	 * Returns the nearest point on the first segment followed by the nearest
	 * point on the second segment
	 */
	private static Point3d[] getClosestPointsLineSegLineSeg(Point3d p1a, Point3d p2a, Point3d p1b, Point3d p2b) {
		double smallestDistSq = Double.POSITIVE_INFINITY;
		Point3d pa = null, pb = null;
		// Tries each of the four endpoints against the other segment and keeps the pair with the
		// smallest squared distance. On a tie the earlier case wins, because the test is strict.
		for (int m = 0; m < 4; m++) {
			// Movable point, non moving point 1, non moving point 2
			Point3d tp, l1, l2;
			switch (m) {
			case 0: tp = p1a; l1 = p1b; l2 = p2b; break;
			case 1: tp = p2a; l1 = p1b; l2 = p2b; break;
			case 2: tp = p1b; l1 = p1a; l2 = p2a; break;
			default: tp = p2b; l1 = p1a; l2 = p2a; break;
			}
			
			// Find nearest point from tp to the fixed segment
			Point3d nearp = Inter3D.nearestPointOnLineSeg(l1, l2, tp);
			
			// Distance squared
			double distsq = tp.distanceSquared(nearp);
			if (distsq < smallestDistSq) {
				smallestDistSq = distsq;
				switch (m) {
				// Cases 0 and 1 move a point of the first segment, so tp belongs in pa. In cases 2
				// and 3 the projected point is the one on the first segment.
				case 0: case 1:
					pa = tp; pb = nearp;
					break;
					
				default:
					pa = nearp; pb = tp;
					break;
				}
			}
		}
		
		// Return null if no distance could be compared
		return pa == null ? null : new Point3d[]{ pa, pb };
	}
	
	/** Reversed list view */
	private static class ReverseList<T> extends AbstractList<T> {
		private final List<T> d_baseList;
		
		/** Reversed list view */
		public ReverseList(List<T> baseList) {
			d_baseList = baseList;
		}
		
		/** Gets an item from the list */
		@Override
		public T get(int index) {
			// Index 0 maps to the last base element. This is a live view, so changes to the base
			// list show through.
			return d_baseList.get(d_baseList.size() - index - 1);
		}
		
		/** Returns the size of the list */
		@Override
		public int size() {
			return d_baseList.size();
		}
	}

	/** Default */
	public static List<TriPoint> stringPullSlidingEndPoints(
		Mesh mesh, List<TriEdge> edges, PathGen.IPathGoal goal, PathGen.GoalDest goalReached, double radius, double abortDist) {
		assert edges.size() >= 1;
		// This only runs with assertions disabled; an empty edge list then yields null.
		if (edges.isEmpty()) return null;
		
		assert goalReached != null;
		
		// Init split edges
		SplitEdge[] shortenedEdges = mesh.getShortenedEdges(radius);

		// Get start location
		TriEdge startEdge = edges.get(0);
		
		// if at end and not an exit edge - shrink down end goal point
		TriEdge endEdge = edges.get(edges.size() - 1);
		// Reversed so the first pass pulls from the end edge back toward the start edge.
		List<TriEdge> pullEdges = new ReverseList<>(edges);
		TriPoint endPoint;
		Tri endTri = endEdge.getValidTri();
		
		// Use the goal point if there is one
		if (goalReached.point != null) {
			endPoint = goalReached.point;
			assert endPoint != null;
			// Keeps the goal position but rebinds it to the end edge's valid triangle.
			if (endPoint.tri != endTri) endPoint = new TriPoint(endTri, endPoint.p);
		} else {
			assert goalReached.edge == endEdge.edge;

			// Nearest points between the start and end edges
			Point3d[] initEndPoints = getClosestPointsLineSegLineSeg(
				startEdge.edge.base.n1.p, startEdge.edge.base.n2.p,
				endEdge.edge.base.n1.p, endEdge.edge.base.n2.p); 

			// Get ending point
			endPoint = new TriPoint(endTri, initEndPoints[1], endEdge.edge);
			// Moves the point onto a walkable part of the shortened end edge. The result is null
			// when the edge has no walkable part.
			endPoint = getWalkablePointOnEdge(shortenedEdges, endEdge.edge, endPoint);
			if (endPoint == null) {
				System.err.println("endPoint is null");
				return null;
			}
			
			// Single entry
			if (edges.size() < 2) return Arrays.asList(endPoint);

			// Don't include first edge
			if (goalReached.edge == endEdge.edge) pullEdges = pullEdges.subList(1, edges.size());
		}
		
		// Pullback to end point
		List<TriPoint> points = stringPullImpl(shortenedEdges, pullEdges, goalReached, endPoint, new PathGen.EdgeGoal(startEdge.edge));
		if (points == null || points.isEmpty()) return null;
		
		// Path forward with new start location
		TriPoint startPoint = points.get(points.size() - 1);
		// edges[0] is skipped because the new start point already lies on it.
		pullEdges = edges.subList(1, edges.size());
		points = stringPullImpl(shortenedEdges, pullEdges, goalReached, startPoint, goal);
		if (points == null || points.isEmpty()) return null;
		
		return points;
	}


	/** Default */
	public static List<TriPoint> stringPullFixedStartPoint(
		Mesh mesh, List<TriEdge> edges, PathGen.GoalDest goalReached, TriPoint startPoint, PathGen.IPathGoal goal, double radius) {
		// Init split edges
		SplitEdge[] shortenedEdges = mesh.getShortenedEdges(radius);
		
		// Handle simple case
		if (edges.isEmpty()) {
			TriPoint endPoint = goal.project(goalReached, shortenedEdges, startPoint.p);
			if (endPoint == null) return null;
			assert endPoint.tri == startPoint.tri || endPoint.tri.isPhysicallyAdjacent(startPoint.tri);
			// Avoids a duplicate point when the projected goal is within 1e-6 per coordinate of
			// the start.
			if (!startPoint.p.epsilonEquals(endPoint.p, 1e-6d)) return Arrays.asList(startPoint, endPoint);
			return Arrays.asList(startPoint);
		}
		
		return stringPullImpl(shortenedEdges, edges, goalReached, startPoint, goal);
	}
	
	/** Backing implementation for all stringPull overloads */
	private static ArrayList<TriPoint> stringPullImpl(
		SplitEdge[] shortenedEdges, List<TriEdge> edges, PathGen.GoalDest goalReached, TriPoint startPoint, PathGen.IPathGoal goal) {
		// The end index is the edge before the goal edge
		int endIx = edges.size() - 1;
		Optional<Tri> endTri = Optional.empty();
		if (!edges.isEmpty() && goalReached.edge != null && goalReached.edge == edges.get(edges.size() - 1).edge) {
			// The goal projection itself places the point on the goal edge, so the bend search
			// stops one edge before it.
			endIx--;
			
			// If the edge isn't an exit, force the triangle
			if (!goalReached.edge.isExit()) endTri = Optional.of(edges.get(edges.size() - 1).tri);
		}
		
		// Start + goal result points
		ArrayList<TriPoint> points = new ArrayList<>();
		points.add(startPoint);
		List<TriPoint> revPoints = new ArrayList<>();
		TriPoint previous = startPoint;
		
		// Index into edges
		for (int m = 0; m <= endIx + 1; m++) {
			// Project the goal point onto the goal set
			TriPoint endPoint = goal.project(goalReached, shortenedEdges, previous.p);
			
			// If we couldn't project the goal point onto the goal set, just give up
			if (endPoint == null) return null;

			// If the goal is not an exit edge, cap the tri
			if (endTri.isPresent()) {
				endPoint = endPoint.setToAdjacentTri(endTri.get());
			}

			// Get the next bend point
			m = stringPullNext(edges, m, endIx, previous, endPoint, shortenedEdges, revPoints);
			
			// Abort if we can't reach it
			if (m == -1) return null;
			
			// Add each reverse end point to the points list
			for (int n = revPoints.size() - 1; n >= 0; n--) {
				TriPoint nextPoint = revPoints.get(n);

				// Don't add an edge change point if the previous point was already on the edge
				if (previous.getEdge() != nextPoint.getEdge() || previous.tri != nextPoint.tri ||
					// Add the last point if the goal is a point
					n == 0 && m == endIx + 1 && goalReached.point != null) {
					points.add(nextPoint);
					previous = nextPoint;
				}
			}
		}
		
		// Return points
		return points;
	}

	/** Returns true if p1 and p2 are within tol of each other in x/y */
	private static boolean eq2d(Point3d p1, Point3d p2, double tol) {
		return Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) <= tol;
	}

	/**
	 * Determine the pathpoints needed to reach the end point exiting using
	 * the physically movable
	 * 
	 * Returns either:
	 * 1) The index of the edge of the next bend, whose points are placed into revPoints.
	 * 2) edgesEndIx + 1 if no bend was found before the end point
	 * 3) -1 when we can't reach the next end point due to invalid start/end points
	 */
	private static int stringPullNext(
		List<TriEdge> edges, final int edgesBeginIx, final int edgesEndIx, TriPoint startPoint, TriPoint endPoint,
		SplitEdge[] shortenedEdges, List<TriPoint> revPoints) {
		// Resolver
		ASplitComponent.ILocResolver<WingedEdge> resolver = new ASplitComponent.ILocResolver<WingedEdge>() {
			@Override
			public double resolve(ASplitComponent<WingedEdge> sedge, double t1, double t2, double t) {
				// Get distance of last furthest unresolved bend
				assert !revPoints.isEmpty();
				Point3d pathEnd = revPoints.get(revPoints.size() - 1).p;
				Point3d p1 = sedge.get(t1);
				Point3d p2 = sedge.get(t2);
				double distsq1 = p1.distanceSquared(pathEnd);
				double distsq2 = p2.distanceSquared(pathEnd);
				return distsq1 <= distsq2 ? t1 : t2;
			}
		};
		
		// Holds nearest t from line to current edge
		double[] st = new double[2];
		
		// Go from back to start and find the first bend point
		TriPoint pnext = endPoint;
		revPoints.clear();
		revPoints.add(pnext);
		// edgesEndIx + 1 means the straight line to endPoint needed no bend.
		int nextBendIx = edgesEndIx + 1;
		for (int m = edgesEndIx; m >= edgesBeginIx; m--) {
			// Get edge
			TriEdge triEdge = edges.get(m);
			WingedEdge edge = triEdge.edge;
			
			// Get next t on start edge
			Pair<Boolean, Point3d> cresult = classifySPEdge(startPoint.p, pnext.p, edge, shortenedEdges, resolver, st);
			if (cresult == null) {
				return -1;
			}
			
			// Create new point
			TriPoint epoint = new TriPoint(triEdge.getValidTri(), cresult.v2, edge);

			// Did we get a bend?
			if (cresult.v1) {
				// New point
				nextBendIx = m;
				// A bend restarts the list: later points now hang off this bend instead of the end
				// point.
				revPoints.clear();
				pnext = epoint;
			}
			
			// Add point to list (either a rebend or new path dest)
			revPoints.add(epoint);
			
			// When we meet the start edge, everything beyond this point is already pushed into our start point
			if (startPoint.getEdge() == triEdge.edge && startPoint.p.equals(epoint.p)) break;
		}
		
		return nextBendIx;
	}
	
	/**
	 * Gets the nearest classify for the line 1,2
	 * WARNING: strange results happen when both the line and edge are parallel 
	 * 
	 * @see Inter3D.getNearestTLinesegLineSeg
	 */
	private static Inter3D.LinesegClassify getNearestT(Point3d l1, Point3d l2, WingedEdge edge, double[] st) {
		double tol = 1.0E-9d;
		Point3d e1 = edge.base.n1.p;
		Point3d e2 = edge.base.n2.p;

		// Segments degenerate in x/y use the full 3D check
		if (eq2d(l1, l2, 1.0E-9d) || eq2d(e1, e2, 1.0E-9d)) {
			return Inter3D.getNearestTLinesegLineSeg(l1, l2, e1, e2, tol, st);
		}
		
		// Check for intersection only on x/y axis (z is ignored)
		return Inter3D.getNearestTLinesegLineSeg(l1.x, l1.y, 0, l2.x, l2.y, 0,
			e1.x, e1.y, 0, e2.x, e2.y, 0, tol, st);
	}

	/**
	 * Classifies a linseg intersecting this edge
	 * 
	 * Returns:
	 * 1. null if no walkable location on this edge could be found
	 * 2. boolean is true if this edge can't reach the previous point
	 * 		a.  A point on this edge we reach if boolean is false
	 * 		b.  A point on this edge we can't reach if boolean is true
	 * 
	 * Advantages:
	 * Handy for connectivity and determining desired movement in a mesh
	 */
	public static Pair<Boolean, Point3d> classifySPEdge(Point3d startPoint, Point3d endPoint, WingedEdge edge, SplitEdge[] sedges, double[] st) {
		return classifySPEdge(startPoint, endPoint, edge, sedges, SplitEdge.defLocResolver(), st);
	}

	/**
	 * Classifies a linseg intersecting this edge
	 * 
	 * Returns:
	 * 1. null if no walkable location on this edge could be found
	 * 2. boolean is true if this edge can't reach the previous point
	 * 		a.  A point on this edge we reach if boolean is false
	 * 		b.  A point on this edge we can't reach if boolean is true
	 * 
	 * Advantages:
	 * Handy for connectivity and determining desired movement in a mesh
	 */
	private static Pair<Boolean, Point3d> classifySPEdge(Point3d startPoint, Point3d endPoint, WingedEdge edge, SplitEdge[] sedges, ASplitComponent.ILocResolver<WingedEdge> resolver, double[] st) {
		// Get nearest t from linseg p1:p2 to this edge
		Inter3D.LinesegClassify lsc = StringPull.getNearestT(startPoint, endPoint, edge, st);
		
		// Get closest point on unblocked parts of this edge
		SplitEdge sedge = sedges[edge.id];
		// A null split edge means the whole edge is walkable, so the raw t is used.
		double t = (sedge == null) ? st[1] : sedge.findClosest(st[1], resolver);
		
		// Destroyed?
		if (Double.isNaN(t)) return null;
		
		// Get resulting point
		Point3d p = edge.get(t);
		
		// Check for corner
		boolean corner = lsc == Inter3D.LinesegClassify.NO_INTERSECT || !theUtil.eq(t, st[1], 1e-09);
		
		// Return result
		return new Pair<>(corner, p);
	}
	
	/**
	 * Gets the walkable point on the edge nearest the tri point on p
	 */
	private static TriPoint getWalkablePointOnEdge(SplitEdge[] shortenedEdges, WingedEdge edge, TriPoint tp) {
		// Updates split edge
		SplitEdge sedge = shortenedEdges[edge.id];
		// No split edge means the edge is fully walkable, so tp is returned as is.
		if (sedge == null) return tp;
		
		// Project point
		return sedge.findClosest(tp);
	}
	
	/** Gets a walkable point on the specified edge at location t */
	private static TriPoint getWalkablePointOnEdge(SplitEdge[] shortenedEdges, WingedEdge edge, Tri tri, double t) {
		// Updates split edge
		t = getWalkableTOnEdge(shortenedEdges, edge, t, SplitEdge.defLocResolver());
		if (Double.isNaN(t)) return null;
		
		// Project point onto edge
		return new TriPoint(tri, Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t), edge);
	}

	/**
	 * Gets the walkable location on the edge nearest location t
	 */
	private static double getWalkableTOnEdge(SplitEdge[] shortenedEdges, WingedEdge edge, double t, ASplitComponent.ILocResolver<WingedEdge> resolver) {
		// Updates split edge
		SplitEdge sedge = shortenedEdges[edge.id];
		if (sedge != null) {
			t = sedge.findClosest(t, resolver);
		}
		
		return t;
	}
}
