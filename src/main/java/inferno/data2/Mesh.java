package inferno.data2;

import inferno.sim.KB;
import inferno.sim.path.PathChange;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The navigation mesh: vertices, triangles and the winged edges joining them. Finds the triangle under a point,
 * walks straight lines across triangles, and keeps per agent radius the walkable parts of the edges (the parts at
 * least that radius away from walls, see getShortenedEdges).
 */
public class Mesh implements Serializable {

	static final long serialVersionUID = 1L;

	/** a wall edge near a point, with its squared distance */
	public static class EdgeDist implements Serializable {
		static final long serialVersionUID = 1L;

		public final WingedEdge edge;
		public final double distSq;

		public EdgeDist(WingedEdge edge, double distSq) {
			this.edge = edge;
			this.distSq = distSq;
		}
	}

	/** a location on a door: index into the door's edge list and the parameter on that edge */
	public static class DoorSegmentEndpoint implements Serializable {
		static final long serialVersionUID = 1L;

		public final int edgeIx;
		public final double t;

		public DoorSegmentEndpoint(int edgeIx, double t) {
			this.edgeIx = edgeIx;
			this.t = t;
		}
	}

	/** one edge crossed by a straight walk; prev is the crossing before it */
	public static class EdgeCrossing implements Serializable {
		static final long serialVersionUID = 1L;

		public final EdgeCrossing prev;
		public final WingedEdge edge;
		/** point on the edge and the tri entered (null when leaving through an exit) */
		public final TriPoint enterLoc;
		/** end point of the walk */
		public final Point3d destPt;

		public EdgeCrossing(EdgeCrossing prev, WingedEdge edge, TriPoint enterLoc, Point3d destPt) {
			this.prev = prev;
			this.edge = edge;
			this.enterLoc = enterLoc;
			this.destPt = destPt;
		}

		/** the crossings in walking order, ending with this one */
		public List<EdgeCrossing> flatten() {
			List<EdgeCrossing> list = new ArrayList<>();
			for (EdgeCrossing ec = this; ec != null; ec = ec.prev)
				list.add(ec);
			Collections.reverse(list);
			return list;
		}
	}

	/** a walk was stopped at an edge it may not cross */
	public static class CrossedEdgesException extends Exception {
		static final long serialVersionUID = 1L;

		/** last edge crossed before the stop, or null */
		public final transient EdgeCrossing crossed;
		/** the edge that stopped the walk, and where */
		public final transient WingedEdge edge;
		public final transient Point3d stopPt;

		public CrossedEdgesException(EdgeCrossing crossed, WingedEdge edge, Point3d stopPt) {
			super("path blocked at " + stopPt);
			this.crossed = crossed;
			this.edge = edge;
			this.stopPt = stopPt;
		}
	}

	private interface IBlocked {
		boolean test(WingedEdge edge, Tri next);
	}

	private final Vertex[] d_verts;
	private final WingedEdge[] d_edges;
	private final Tri[] d_tris;
	private final WingedEdge[] d_boundaryEdges;

	private double d_dtModified = 0;
	private List<Double> d_trimRadii = new ArrayList<>();

	private transient Grid<Tri> d_triGrid;
	private transient Grid<WingedEdge> d_wallGrid;
	private transient Map<Double, SplitEdge[]> d_shortened = new ConcurrentHashMap<>();

	Mesh(Vertex[] verts, WingedEdge[] edges, Tri[] tris) {
		d_verts = verts;
		d_edges = edges;
		d_tris = tris;
		List<WingedEdge> boundary = new ArrayList<>();
		for (WingedEdge e : edges) {
			if (e.isBoundary())
				boundary.add(e);
		}
		d_boundaryEdges = boundary.toArray(new WingedEdge[0]);
	}

	public Tri[] getTris() {
		return d_tris;
	}

	public Vertex[] getVerts() {
		return d_verts;
	}

	public WingedEdge[] getEdges() {
		return d_edges;
	}

	public WingedEdge[] getBoundaryEdges() {
		return d_boundaryEdges;
	}

	public void markModified(double t) {
		d_dtModified = t;
	}

	/** sim time of the last change of the walkable mesh */
	public double dtModified() {
		return d_dtModified;
	}

	// ---- point location

	/** the tri under (or over) p nearest to it vertically, or null if p is off the mesh in x-y */
	public Tri getTri(Point3d p) {
		return findTri(p, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	/** the tri containing p in x-y whose surface lies between the heights of bottom and top, nearest to p */
	public Tri getTri(Point3d p, Point3d top, Point3d bottom) {
		return findTri(p, Math.min(top.z, bottom.z) - 1e-9, Math.max(top.z, bottom.z) + 1e-9);
	}

	/** all tris touching p within the tolerance */
	public List<Tri> getTris(Point3d p, double tol) {
		Set<Tri> result = new LinkedHashSet<>();
		double ztol = Math.max(tol, 1e-3);
		forTrisNear(p.x, p.y, tol, tri -> {
			if (!result.contains(tri) && tri.test(p, tol).positive && Math.abs(surfaceZ(tri, p) - p.z) <= ztol)
				result.add(tri);
		});
		return new ArrayList<>(result);
	}

	private Tri findTri(Point3d p, double zmin, double zmax) {
		Tri[] best = { null };
		double[] bestDz = { Double.POSITIVE_INFINITY };
		for (int pass = 0; pass < 2 && best[0] == null; pass++) {
			final boolean exact = pass == 0;
			forTrisNear(p.x, p.y, 0, tri -> {
				if (exact ? !containsXY(tri, p) : !tri.test(p, 1e-9).positive)
					return;
				double z = surfaceZ(tri, p);
				double dz = Math.abs(z - p.z);
				if (z >= zmin && z <= zmax && dz < bestDz[0]) {
					bestDz[0] = dz;
					best[0] = tri;
				}
			});
		}
		return best[0];
	}

	private static boolean containsXY(Tri tri, Point3d p) {
		if (tri.testAnyFlags(Tri.FLAG_INVERSE_TRI) || orientXY(tri) < 0) {
			Point3d a = tri.v[0].p, b = tri.v[1].p, c = tri.v[2].p;
			return cross(a, b, p) <= 0 && cross(b, c, p) <= 0 && cross(c, a, p) <= 0;
		}
		return tri.containsExact(p);
	}

	/** height of the tri's surface at p's x-y (mean of its vertices for a vertical tri) */
	private static double surfaceZ(Tri tri, Point3d p) {
		double z = tri.plane.getZ(p.x, p.y);
		return Double.isNaN(z) ? tri.center.z : z;
	}

	private void forTrisNear(double x, double y, double r, Consumer<Tri> action) {
		Grid<Tri> grid = d_triGrid;
		if (grid == null) {
			grid = new Grid<>(d_tris.length);
			for (Tri tri : d_tris)
				grid.add(tri, bounds(tri.v[0].p, tri.v[1].p, tri.v[2].p));
			grid.build();
			d_triGrid = grid;
		}
		grid.query(x - r, y - r, x + r, y + r, action);
	}

	// ---- flags

	/** flags tris that are upside down in x-y (inverse) and the tris within reach of one */
	public void initTriFlags(DoubleSupplier maxBadTriSearchDist) {
		List<Tri> inverse = new ArrayList<>();
		for (Tri tri : d_tris) {
			tri.flags &= ~(Tri.FLAG_INVERSE_TRI | Tri.FLAG_NEAR_INVERSE_TRI);
			if (orientXY(tri) < 0) {
				tri.flags |= Tri.FLAG_INVERSE_TRI;
				inverse.add(tri);
			}
		}
		if (inverse.isEmpty())
			return;

		double dist = maxBadTriSearchDist.getAsDouble();
		for (Tri bad : inverse) {
			double reach = dist + bad.radius;
			forTrisNear(bad.center.x, bad.center.y, reach, tri -> {
				if (tri.center.distance(bad.center) - tri.radius <= reach)
					tri.flags |= Tri.FLAG_NEAR_INVERSE_TRI;
			});
		}
	}

	private static double orientXY(Tri tri) {
		return cross(tri.v[0].p, tri.v[1].p, tri.v[2].p);
	}

	// ---- walls and shortened edges

	/** edges agents cannot cross: boundaries, and edges between a blocking and a free tri */
	private static boolean isWall(WingedEdge e) {
		return e.isBoundary() || e.isBlocking();
	}

	private Grid<WingedEdge> getWallGrid() {
		Grid<WingedEdge> grid = d_wallGrid;
		if (grid == null) {
			grid = new Grid<>(d_boundaryEdges.length);
			for (WingedEdge e : d_edges) {
				if (isWall(e))
					grid.add(e, bounds(e.p1(), e.p2(), e.p2()));
			}
			grid.build();
			d_wallGrid = grid;
		}
		return grid;
	}

	/**
	 * Walkable parts of every edge for an agent of the given radius, indexed by edge id: null where the whole edge
	 * is walkable. Uses the nearest larger radius given to shrinkInternalEdgesFromBoundary, if any.
	 */
	public SplitEdge[] getShortenedEdges(double radius) {
		SplitEdge[] result = d_shortened.get(radius);
		if (result != null)
			return result;
		double key = radius;
		synchronized (this) {
			for (double r : d_trimRadii) {
				if (r >= radius) {
					key = r;	// the smallest precomputed radius covering this one
					break;
				}
			}
		}
		return d_shortened.computeIfAbsent(key, this::calcShortenedEdges);
	}

	/** precomputes the shortened edges for the given radii */
	public void shrinkInternalEdgesFromBoundary(List<Double> radii) {
		synchronized (this) {
			TreeSet<Double> all = new TreeSet<>(d_trimRadii);
			all.addAll(radii);
			d_trimRadii = new ArrayList<>(all);
		}
		for (double r : radii)
			d_shortened.computeIfAbsent(r, this::calcShortenedEdges);
	}

	/** walls changed near the given edges (blockages came or went): recomputes the walkable edge parts */
	public synchronized void reshrinkEdgesFromBoundary(KB kb, List<WingedEdge> edges) {
		if (edges.isEmpty())
			return;
		d_wallGrid = null;
		Set<Double> radii = new LinkedHashSet<>(d_shortened.keySet());
		d_shortened.clear();
		for (double r : radii)
			d_shortened.put(r, calcShortenedEdges(r));
		markModified(kb.getCurrentSimTime());
	}

	public boolean isEdgeTravellable(WingedEdge edge, double radius) {
		if (edge.isBoundary())
			return false;
		SplitEdge sedge = getShortenedEdges(radius)[edge.id];
		return sedge == null || sedge.isTravellable();
	}

	/** the walkable point of the edge nearest tp (tp itself if walkable), or null if none is */
	public TriPoint getUnobstructedPointOnEdge(double radius, TriPoint tp, WingedEdge edge) {
		SplitEdge sedge = getShortenedEdges(radius)[edge.id];
		return sedge == null ? tp : sedge.findClosest(tp);
	}

	private SplitEdge[] calcShortenedEdges(double radius) {
		Grid<WingedEdge> walls = getWallGrid();
		SplitEdge[] result = new SplitEdge[d_edges.length];
		for (WingedEdge e : d_edges) {
			if (e.isBoundary())
				continue;
			if (e.isBlocking() || e.isInBlockingRegion()) {
				result[e.id] = new SplitEdge(e, new double[0]);
				continue;
			}
			Point3d a = e.p1(), b = e.p2();
			Set<WingedEdge> near = new LinkedHashSet<>();
			double[] bb = bounds(a, b, b);
			walls.query(bb[0] - radius, bb[1] - radius, bb[2] + radius, bb[3] + radius, near::add);
			List<double[]> cuts = new ArrayList<>();
			for (WingedEdge w : near) {
				double[] cut = cutInterval(a, b, w.p1(), w.p2(), radius);
				if (cut != null)
					cuts.add(cut);
			}
			if (!cuts.isEmpty())
				result[e.id] = new SplitEdge(e, complement(cuts));
		}
		return result;
	}

	/**
	 * The parameters t in [0,1] at which a + t (b - a) is closer than r to the segment c-d, or null: the line's
	 * intersection with the capsule around c-d (its cylinder and two end balls).
	 */
	private static double[] cutInterval(Point3d a, Point3d b, Point3d c, Point3d d, double r) {
		if (r <= 0)
			return null;
		Vector3d dir = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d w = new Vector3d(d.x - c.x, d.y - c.y, d.z - c.z);
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (Point3d q : new Point3d[] { c, d }) {
			Vector3d u = new Vector3d(a.x - q.x, a.y - q.y, a.z - q.z);
			double[] ball = quadNeg(dir.dot(dir), 2 * u.dot(dir), u.dot(u) - r * r);
			if (ball != null) {
				lo = Math.min(lo, ball[0]);
				hi = Math.max(hi, ball[1]);
			}
		}
		double w2 = w.dot(w);
		if (w2 > 0) {
			Vector3d u = new Vector3d(a.x - c.x, a.y - c.y, a.z - c.z);
			double uw = u.dot(w), dw = dir.dot(w);
			Vector3d pp = new Vector3d(u), qq = new Vector3d(dir);
			pp.scaleAdd(-uw / w2, w, pp);
			qq.scaleAdd(-dw / w2, w, qq);
			double[] cyl = quadNeg(qq.dot(qq), 2 * pp.dot(qq), pp.dot(pp) - r * r);
			// within the cylinder's length: 0 <= (uw + t dw) / w2 <= 1
			double s0, s1;
			if (Math.abs(dw) < 1e-18) {
				boolean in = uw >= 0 && uw <= w2;
				s0 = in ? Double.NEGATIVE_INFINITY : 1;
				s1 = in ? Double.POSITIVE_INFINITY : 0;
			} else {
				s0 = Math.min(-uw / dw, (w2 - uw) / dw);
				s1 = Math.max(-uw / dw, (w2 - uw) / dw);
			}
			if (cyl != null && Math.max(cyl[0], s0) < Math.min(cyl[1], s1)) {
				lo = Math.min(lo, Math.max(cyl[0], s0));
				hi = Math.max(hi, Math.min(cyl[1], s1));
			}
		}
		lo = Math.max(lo, 0);
		hi = Math.min(hi, 1);
		return lo < hi ? new double[] { lo, hi } : null;
	}

	/** the open interval where A t^2 + B t + C < 0 (A >= 0), possibly unbounded, or null */
	private static double[] quadNeg(double qa, double qb, double qc) {
		if (qa < 1e-18) {
			if (Math.abs(qb) < 1e-18)
				return qc < 0 ? new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY } : null;
			double t0 = -qc / qb;
			return qb > 0 ? new double[] { Double.NEGATIVE_INFINITY, t0 } : new double[] { t0, Double.POSITIVE_INFINITY };
		}
		double disc = qb * qb - 4 * qa * qc;
		if (disc <= 0)
			return null;
		double sq = Math.sqrt(disc);
		return new double[] { (-qb - sq) / (2 * qa), (-qb + sq) / (2 * qa) };
	}

	/** [0,1] less the union of the cut intervals, as walkable pairs */
	private static double[] complement(List<double[]> cuts) {
		cuts.sort((c1, c2) -> Double.compare(c1[0], c2[0]));
		List<Double> splits = new ArrayList<>();
		double start = 0;
		for (double[] cut : cuts) {
			if (cut[0] - start > 1e-9) {
				splits.add(start);
				splits.add(cut[0]);
			}
			start = Math.max(start, cut[1]);
		}
		if (1 - start > 1e-9) {
			splits.add(start);
			splits.add(1.0);
		}
		double[] result = new double[splits.size()];
		for (int m = 0; m < result.length; m++)
			result[m] = splits.get(m);
		return result;
	}

	/** walls within radius of p reachable from tri without crossing a wall (or an edge the filter rejects) */
	public List<EdgeDist> getCloseBoundaries(Tri tri, Point3d p, ANode node, double radius, Predicate<PathChange> filter) {
		List<EdgeDist> result = new ArrayList<>();
		if (tri == null)
			return result;
		double rsq = radius * radius;
		Set<Tri> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<WingedEdge> found = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<Tri> queue = new ArrayDeque<>();
		queue.add(tri);
		visited.add(tri);
		PathChange pc = new PathChange();
		while (!queue.isEmpty()) {
			Tri t = queue.removeFirst();
			for (WingedEdgeUse eu : t.eu) {
				WingedEdge e = eu.wedge;
				double dsq = distSqPointSeg(p, e.p1(), e.p2());
				if (dsq >= rsq)
					continue;
				Tri adj = e.isBoundary() ? null : e.getAdjTri(t);
				if (isWall(e) || adj == null || !filter.test(pc.set(adj, e))) {
					if (found.add(e))
						result.add(new EdgeDist(e, dsq));
				} else if (visited.add(adj)) {
					queue.add(adj);
				}
			}
		}
		return result;
	}

	// ---- walking straight lines

	/**
	 * Walks from p in tri along v * scale. Returns the last edge crossed (null if none); an exit edge ends the walk
	 * with a crossing whose tri is null.
	 * @throws CrossedEdgesException at a wall or an edge the filter rejects
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d p, Vector3d v, Predicate<PathChange> filter, double scale)
			throws CrossedEdgesException {
		Point3d dest = new Point3d(p.x + v.x * scale, p.y + v.y * scale, p.z + v.z * scale);
		PathChange pc = new PathChange();
		return walk(tri, p, dest, (e, next) -> !filter.test(pc.set(next, e)));
	}

	/** like getCrossedEdges over all edges, returning the crossings made before any wall instead of throwing */
	public EdgeCrossing getCrossedEdgesNoEx(Tri tri, Point3d p, Vector3d dir, double dist) {
		Point3d dest = new Point3d(p.x + dir.x * dist, p.y + dir.y * dist, p.z + dir.z * dist);
		try {
			return walk(tri, p, dest, (e, next) -> false);
		} catch (CrossedEdgesException ex) {
			return ex.crossed;
		}
	}

	/**
	 * Distance along the straight line from one point to the other at which an agent of the given radius would be
	 * stopped by a wall or an edge the filter rejects; infinite if it is not.
	 */
	public double getPathObstructionDist(TriPoint from, TriPoint to, double radius, Predicate<WingedEdge> edgeFilter) {
		double dist = Double.POSITIVE_INFINITY;
		try {
			walk(from.tri, from.p, to.p, (e, next) -> isWall(e) || !edgeFilter.test(e));
		} catch (CrossedEdgesException ex) {
			dist = ex.stopPt == null ? 0 : from.p.distance(ex.stopPt);
		}
		if (radius > 0) {
			// the agent must also keep its radius from walls (or at least not come closer than it already is)
			Point3d a = from.p, b = to.p;
			double len = a.distance(b);
			double[] bb = bounds(a, b, b);
			Set<WingedEdge> near = new LinkedHashSet<>();
			getWallGrid().query(bb[0] - radius, bb[1] - radius, bb[2] + radius, bb[3] + radius, near::add);
			for (WingedEdge w : near) {
				Point3d c = w.p1(), d = w.p2();
				double limit = Math.min(radius, Math.min(Math.sqrt(distSqPointSeg(a, c, d)), Math.sqrt(distSqPointSeg(b, c, d))));
				double[] cut = cutInterval(a, b, c, d, limit - 1e-6);
				if (cut != null)
					dist = Math.min(dist, cut[0] * len);
			}
		}
		return dist;
	}

	public boolean isPathObstructed(TriPoint from, TriPoint to, double radius, Predicate<WingedEdge> edgeFilter) {
		return getPathObstructionDist(from, to, radius, edgeFilter) < Double.POSITIVE_INFINITY;
	}

	private static EdgeCrossing walk(Tri tri, Point3d p, Point3d dest, IBlocked blocked) throws CrossedEdgesException {
		EdgeCrossing last = null;
		WingedEdge entered = null;
		Tri cur = tri;
		double s = 0;
		for (int guard = 0; guard < 1_000_000; guard++) {
			double sign = orientXY(cur) < 0 ? -1 : 1;
			double bestS = Double.POSITIVE_INFINITY;
			WingedEdgeUse best = null;
			for (WingedEdgeUse eu : cur.eu) {
				if (eu.wedge == entered)
					continue;
				Point3d n1 = eu.n1().p, n2 = eu.n2().p;
				double sideDest = sign * cross(n1, n2, dest);
				if (sideDest >= -1e-12 * Math.max(1, n1.distanceSquared(n2)))
					continue;	// dest is inside this edge's half plane
				double sideP = sign * cross(n1, n2, p);
				double sCross = sideP <= 0 ? s : sideP / (sideP - sideDest);
				sCross = Math.max(s, Math.min(1, sCross));
				if (sCross < bestS) {
					bestS = sCross;
					best = eu;
				}
			}
			if (best == null)
				return last;

			WingedEdge e = best.wedge;
			Point3d q = new Point3d(p.x + (dest.x - p.x) * bestS, p.y + (dest.y - p.y) * bestS, 0);
			q.z = e.get(paramOnEdge(e, q)).z;
			Tri next = e.isBoundary() ? null : e.getAdjTri(cur);
			if (next == null && e.isExit())
				return new EdgeCrossing(last, e, new TriPoint(null, q, e), dest);
			if (next == null || blocked.test(e, next))
				throw new CrossedEdgesException(last, e, q);
			last = new EdgeCrossing(last, e, new TriPoint(next, q, e), dest);
			entered = e;
			cur = next;
			s = bestS;
		}
		throw new CrossedEdgesException(last, null, null);
	}

	private static double paramOnEdge(WingedEdge e, Point3d q) {
		Point3d a = e.p1(), b = e.p2();
		double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
		return len2 == 0 ? 0 : Math.max(0, Math.min(1, ((q.x - a.x) * dx + (q.y - a.y) * dy) / len2));
	}

	/**
	 * The edges a start location touches, as (tri, edge) pairs for each tri beside them: all edges at startVertex,
	 * or startEdge, or the edges of startTri that startPt lies on. Empty when the point is inside startTri.
	 */
	public static TriEdge[] getTouchingEdges(Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt) {
		Set<WingedEdge> edges = new LinkedHashSet<>();
		if (startVertex == null && startEdge == null && startTri != null) {
			for (WingedEdgeUse eu : startTri.eu) {
				if (distSqPointSeg(startPt, eu.wedge.p1(), eu.wedge.p2()) <= 1e-18) {
					edges.add(eu.wedge);
					// at a corner: touch everything at that vertex
					if (startPt.distanceSquared(eu.wedge.p1()) <= 1e-18)
						startVertex = eu.wedge.v1();
					else if (startPt.distanceSquared(eu.wedge.p2()) <= 1e-18)
						startVertex = eu.wedge.v2();
				}
			}
		}
		if (startVertex != null) {
			for (Tri t : startVertex.t) {
				for (WingedEdgeUse eu : t.eu) {
					if (eu.n1() == startVertex || eu.n2() == startVertex)
						edges.add(eu.wedge);
				}
			}
		}
		if (startEdge != null)
			edges.add(startEdge);

		List<TriEdge> result = new ArrayList<>();
		for (WingedEdge e : edges) {
			for (Tri t : e.getAdjTris())
				result.add(new TriEdge(t, e));
		}
		return result.toArray(new TriEdge[0]);
	}

	// ---- geometry helpers

	private static double cross(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	static double distSqPointSeg(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
		t = Math.max(0, Math.min(1, t));
		double ex = a.x + dx * t - p.x, ey = a.y + dy * t - p.y, ez = a.z + dz * t - p.z;
		return ex * ex + ey * ey + ez * ez;
	}

	private static double[] bounds(Point3d a, Point3d b, Point3d c) {
		return new double[] { Math.min(a.x, Math.min(b.x, c.x)), Math.min(a.y, Math.min(b.y, c.y)),
				Math.max(a.x, Math.max(b.x, c.x)), Math.max(a.y, Math.max(b.y, c.y)) };
	}

	/** uniform x-y grid of items by their bounding boxes */
	private static final class Grid<T> {
		private final List<T> d_items;
		private final List<double[]> d_boxes;
		private double d_minX, d_minY, d_cell;
		private int d_nx, d_ny;
		private List<List<T>> d_cells;

		Grid(int sizeHint) {
			d_items = new ArrayList<>(sizeHint);
			d_boxes = new ArrayList<>(sizeHint);
		}

		void add(T item, double[] box) {
			d_items.add(item);
			d_boxes.add(box);
		}

		void build() {
			double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX, size = 0;
			for (double[] b : d_boxes) {
				minX = Math.min(minX, b[0]);
				minY = Math.min(minY, b[1]);
				maxX = Math.max(maxX, b[2]);
				maxY = Math.max(maxY, b[3]);
				size += Math.max(b[2] - b[0], b[3] - b[1]);
			}
			if (d_items.isEmpty()) {
				minX = minY = maxX = maxY = 0;
			}
			double extent = Math.max(maxX - minX, maxY - minY);
			d_cell = Math.max(Math.max(2 * size / Math.max(1, d_items.size()), extent / 1024), 1e-6);
			d_minX = minX;
			d_minY = minY;
			d_nx = (int) ((maxX - minX) / d_cell) + 1;
			d_ny = (int) ((maxY - minY) / d_cell) + 1;
			d_cells = new ArrayList<>(Collections.nCopies(d_nx * d_ny, null));
			for (int m = 0; m < d_items.size(); m++) {
				double[] b = d_boxes.get(m);
				for (int iy = cy(b[1]); iy <= cy(b[3]); iy++) {
					for (int ix = cx(b[0]); ix <= cx(b[2]); ix++) {
						int k = iy * d_nx + ix;
						if (d_cells.get(k) == null)
							d_cells.set(k, new ArrayList<>(4));
						d_cells.get(k).add(d_items.get(m));
					}
				}
			}
		}

		private int cx(double x) {
			return Math.max(0, Math.min(d_nx - 1, (int) Math.floor((x - d_minX) / d_cell)));
		}

		private int cy(double y) {
			return Math.max(0, Math.min(d_ny - 1, (int) Math.floor((y - d_minY) / d_cell)));
		}

		/** calls action on each item whose cell overlaps the box (an item may come more than once) */
		void query(double x0, double y0, double x1, double y1, Consumer<T> action) {
			for (int iy = cy(y0); iy <= cy(y1); iy++) {
				for (int ix = cx(x0); ix <= cx(x1); ix++) {
					List<T> cell = d_cells.get(iy * d_nx + ix);
					if (cell != null)
						cell.forEach(action);
				}
			}
		}
	}

	// ---- serialization: adjacency is transient on vertices and tris, written here

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (Vertex v : d_verts)
			v.writeAdjacency(out);
		for (Tri t : d_tris)
			t.writeAdjacency(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (Vertex v : d_verts)
			v.readAdjacency(in);
		for (Tri t : d_tris)
			t.readAdjacency(in);
		d_shortened = new ConcurrentHashMap<>();
	}
}
