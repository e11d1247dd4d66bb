/*
 * Merges a list of InfernoGeom into one indexed mesh. Face geometry is triangulated and its points
 * welded into shared indices, removable faces are kept as loose triangles, and the other geometry
 * becomes line segments on the same indices. build then splits triangles at points lying inside
 * their edges, adds removable sources by a centroid test, and marks wall and door pieces that
 * coincide with mesh edges. It appends doors that are too narrow or lie on no mesh edge to the
 * error list. constructMeshes makes the only instance and returns it alone in an array.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Triangle;

/**
 * Joins the faces and edges of the model objects into one conforming triangle mesh: points are welded, triangles are
 * split where another object's vertex lies on their edges, and walls and doors are cut into mesh edges.
 */
public class InfernoGeomBuilder {

	/** Tolerance (m) used to approximate curved geometry and to weld points. */
	public static class Param {
		public final double tol;

		public Param(double tol) {
			this.tol = tol;
		}
	}

	public static class NavTriangle {
		public final int i1, i2, i3;
		/** The geometry this triangle comes from: the walkable face first, then the removable ones covering it. */
		public final List<InfernoGeom> igeoms = new ArrayList<>(1);

		NavTriangle(int i1, int i2, int i3, List<InfernoGeom> igeoms) {
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
			this.igeoms.addAll(igeoms);
		}

		/** The walkable geometry the triangle belongs to (null if it has none). */
		public InfernoGeom getBestSource() {
			for (InfernoGeom ig : igeoms)
				if (ig.type == InfernoType.WALKABLE)
					return ig;
			return igeoms.isEmpty() ? null : igeoms.get(0);
		}
	}

	/** A mesh edge that is a wall or a door. */
	public static class MarkedEdge {
		public final int i1, i2;
		public final InfernoGeom igeom;

		MarkedEdge(int i1, int i2, InfernoGeom igeom) {
			this.i1 = i1;
			this.i2 = i2;
			this.igeom = igeom;
		}
	}

	private final List<Point3d> d_points = new ArrayList<>();
	private final List<NavTriangle> d_tris = new ArrayList<>();
	private final List<MarkedEdge> d_edges = new ArrayList<>();
	/**
	 * Keys are point coordinates rounded to a grid of half the tolerance; values are indices into
	 * d_points.
	 */
	private final Map<List<Long>, Integer> d_weld = new HashMap<>();
	private final double d_tol;

	private InfernoGeomBuilder(double tol) {
		d_tol = tol;
	}

	public List<Point3d> getPoints() {
		return d_points;
	}

	public List<NavTriangle> getTriangles() {
		return d_tris;
	}

	public List<MarkedEdge> getMarkedEdges() {
		return d_edges;
	}

	/** Builds the navigation mesh geometry; maxRadius is the radius of the widest occupant (narrower doors are reported). */
	public static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> igeoms, List<SimError> errors, double maxRadius, Param param) {
		// A tolerance of zero or less falls back to 1e-3.
		InfernoGeomBuilder b = new InfernoGeomBuilder(param.tol > 0 ? param.tol : 1e-3);
		b.build(igeoms, errors, maxRadius);
		return new InfernoGeomBuilder[] { b };
	}

	/**
	 * Points that round to the same cell share one index and keep the first point's coordinates.
	 * With tol 0.001 the cell is 0.0005: x = 1.0002 gives round(2000.4) = 2000 and x = 1.0001
	 * gives 2000, so the two weld.
	 */
	private int weld(Point3d p) {
		double w = d_tol / 2;
		List<Long> key = Arrays.asList(Math.round(p.x / w), Math.round(p.y / w), Math.round(p.z / w));
		return d_weld.computeIfAbsent(key, k -> {
			d_points.add(new Point3d(p));
			return d_points.size() - 1;
		});
	}

	/**
	 * Orders the indices so that a-b and b-a give the same edge key.
	 */
	private static List<Integer> key(int a, int b) {
		return a < b ? Arrays.asList(a, b) : Arrays.asList(b, a);
	}

	private void build(List<InfernoGeom> igeoms, List<SimError> errors, double maxRadius) {
		// Triangles are keyed by their sorted vertex indices: the same triangle from two sources
		// is stored once with both sources.
		Map<List<Integer>, NavTriangle> tris = new HashMap<>();
		// Keeps first-seen order, since HashMap iteration order would make the output order vary.
		List<int[]> order = new ArrayList<>();
		List<Triangle> removable = new ArrayList<>();
		List<InfernoGeom> removableSrc = new ArrayList<>();
		List<int[]> segs = new ArrayList<>();
		List<InfernoGeom> segSrc = new ArrayList<>();

		for (InfernoGeom ig : igeoms) {
			// Removable faces are not welded, so their points never split walkable triangles.
			if (ig.type == InfernoType.REMOVABLE) {
				for (Triangle t : GeomUtil.convertToTriangles(d_tol, ig.geom)) {
					removable.add(t);
					removableSrc.add(ig);
				}
			} else if (ig.type.face) {
				for (Triangle t : GeomUtil.convertToTriangles(d_tol, ig.geom)) {
					int[] ix = { weld(t.getPoint(0)), weld(t.getPoint(1)), weld(t.getPoint(2)) };
					// Skips triangles that welding has collapsed to a line or a point.
					if (ix[0] == ix[1] || ix[1] == ix[2] || ix[0] == ix[2])
						continue;
					int[] sorted = ix.clone();
					Arrays.sort(sorted);
					List<Integer> k = Arrays.asList(sorted[0], sorted[1], sorted[2]);
					NavTriangle nt = tris.get(k);
					if (nt == null) {
						tris.put(k, new NavTriangle(ix[0], ix[1], ix[2], Arrays.asList(ig)));
						order.add(sorted);
					} else if (!nt.igeoms.contains(ig)) {
						nt.igeoms.add(ig);
					}
				}
			} else {
				// Segments whose ends weld to the same index are dropped.
				for (LineSeg ls : GeomUtil.convertToLineSegs(d_tol, ig.geom)) {
					int a = weld(ls.p1), b = weld(ls.p2);
					if (a != b) {
						segs.add(new int[] { a, b });
						segSrc.add(ig);
					}
				}
			}
		}

		// split the triangles at vertices lying inside their edges (T-junctions between objects, door ends)
		PointGrid grid = new PointGrid();
		// The grid sees every welded point; splitting only reuses existing indices, so the grid
		// stays valid throughout.
		Deque<NavTriangle> work = new ArrayDeque<>();
		for (int[] k : order)
			work.add(tris.get(Arrays.asList(k[0], k[1], k[2])));
		while (!work.isEmpty()) {
			NavTriangle t = work.removeFirst();
			int[] v = { t.i1, t.i2, t.i3 };
			boolean split = false;
			// Only the first edge that has inner points is split. The children go back on the
			// queue, so their other edges are checked later.
			for (int e = 0; e < 3 && !split; e++) {
				int a = v[e], b = v[(e + 1) % 3], c = v[(e + 2) % 3];
				List<Integer> inner = grid.onSegment(a, b);
				if (inner.isEmpty())
					continue;
				split = true;
				int prev = a;
				// Fans the edge from the opposite vertex c: for inner points p1, p2 on a-b it
				// makes (a,p1,c), (p1,p2,c) and (p2,b,c).
				inner.add(b);
				for (int p : inner) {
					work.addFirst(new NavTriangle(prev, p, c, t.igeoms));
					prev = p;
				}
			}
			// area2 is twice the area; unsplit triangles no larger than tol squared are dropped as
			// slivers.
			if (!split && area2(v[0], v[1], v[2]) > d_tol * d_tol)
				d_tris.add(t);
		}

		// walkable triangles covered by a removable face get that face as a further source
		for (NavTriangle t : d_tris) {
			// Each kept triangle is tested against every removable triangle by its centroid.
			Point3d c = centroid(t);
			for (int m = 0; m < removable.size(); m++)
				if (inside(removable.get(m), c) && !t.igeoms.contains(removableSrc.get(m)))
					t.igeoms.add(removableSrc.get(m));
		}

		Set<List<Integer>> meshEdges = new HashSet<>();
		for (NavTriangle t : d_tris) {
			meshEdges.add(key(t.i1, t.i2));
			meshEdges.add(key(t.i2, t.i3));
			meshEdges.add(key(t.i3, t.i1));
		}
		// doors first: a wall under a door gives way to it
		Set<List<Integer>> used = new HashSet<>();
		Set<InfernoGeom> doorsPlaced = new HashSet<>();
		// Pass 0 handles doors and pass 1 walls. The used set lets the first claim win, so a wall
		// on an edge a door already marked is skipped.
		for (int pass = 0; pass < 2; pass++) {
			for (int s = 0; s < segs.size(); s++) {
				InfernoGeom ig = segSrc.get(s);
				if (ig.type.door != (pass == 0))
					continue;
				int prev = segs.get(s)[0];
				// The segment is cut at the same inner points the triangles were split at, so its
				// pieces can match mesh edges; pieces on no mesh edge are not marked.
				List<Integer> pts = grid.onSegment(segs.get(s)[0], segs.get(s)[1]);
				pts.add(segs.get(s)[1]);
				for (int p : pts) {
					List<Integer> k = key(prev, p);
					if (meshEdges.contains(k) && used.add(k)) {
						d_edges.add(new MarkedEdge(prev, p, ig));
						if (ig.type.door)
							doorsPlaced.add(ig);
					}
					prev = p;
				}
				// Measured per segment from its welded ends. With maxRadius 0.3 and tol 0.001, a
				// segment shorter than 0.599 is reported.
				if (ig.type.door && d_points.get(segs.get(s)[0]).distance(d_points.get(segs.get(s)[1])) < 2 * maxRadius - d_tol)
					errors.add(new SimError(SimError.Level.MODERATE,
							String.format(Intl.intl("Door, \"%s\", is narrower than the widest occupant."), name(ig)),
							Intl.intl("Widen the door or reduce the occupants' diameter."), ig.source));
			}
		}
		// A door with no piece on any mesh edge is reported once.
		for (InfernoGeom ig : new HashSet<>(segSrc))
			if (ig.type.door && !doorsPlaced.contains(ig))
				errors.add(new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("Door, \"%s\", does not lie on the edge of a room."), name(ig)),
						Intl.intl("Move the door onto a room edge."), ig.source));
	}

	private static String name(InfernoGeom ig) {
		return ig.source instanceof INamed ? ((INamed) ig.source).getName() : ig.source.getClass().getSimpleName();
	}

	private double area2(int a, int b, int c) {
		Point3d pa = d_points.get(a), pb = d_points.get(b), pc = d_points.get(c);
		double ux = pb.x - pa.x, uy = pb.y - pa.y, uz = pb.z - pa.z;
		double vx = pc.x - pa.x, vy = pc.y - pa.y, vz = pc.z - pa.z;
		double x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
		return Math.sqrt(x * x + y * y + z * z);
	}

	private Point3d centroid(NavTriangle t) {
		Point3d c = new Point3d(d_points.get(t.i1));
		c.add(d_points.get(t.i2));
		c.add(d_points.get(t.i3));
		c.scale(1 / 3d);
		return c;
	}

	/** True if p lies in the triangle seen from above and near its plane. */
	private boolean inside(Triangle t, Point3d p) {
		Point3d a = t.getPoint(0), b = t.getPoint(1), c = t.getPoint(2);
		double d1 = cross(a, b, p), d2 = cross(b, c, p), d3 = cross(c, a, p);
		boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
		if (neg && pos)
			return false;
		double z = (a.z + b.z + c.z) / 3;
		return Math.abs(p.z - z) < 0.5 + Math.abs(a.z - z) + Math.abs(b.z - z) + Math.abs(c.z - z);
	}

	private static double cross(Point3d o, Point3d a, Point3d p) {
		return (a.x - o.x) * (p.y - o.y) - (a.y - o.y) * (p.x - o.x);
	}

	/** The welded points in square cells, to find the points lying on a segment. */
	private class PointGrid {
		private final Map<Long, List<Integer>> d_cells = new HashMap<>();
		private final double d_size;

		PointGrid() {
			double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minY = minX, maxY = maxX;
			for (Point3d p : d_points) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minY = Math.min(minY, p.y);
				maxY = Math.max(maxY, p.y);
			}
			double extent = d_points.isEmpty() ? 1 : Math.max(maxX - minX, maxY - minY);
			// The cell size is extent over the square root of the point count, but at least ten
			// times the tolerance: 100 across with 10000 points gives 1.
			d_size = Math.max(extent / Math.max(1, Math.sqrt(d_points.size())), 10 * d_tol);
			for (int m = 0; m < d_points.size(); m++)
				d_cells.computeIfAbsent(cell(cx(d_points.get(m).x), cx(d_points.get(m).y)), k -> new ArrayList<>()).add(m);
		}

		private long cx(double v) {
			return (long) Math.floor(v / d_size);
		}

		private long cell(long x, long y) {
			// Different cells can share a key; the extra points are only candidates and are still
			// tested geometrically.
			return x * 73856093L ^ y * 19349663L;
		}

		/** The points strictly inside segment a-b (within the tolerance), ordered from a to b. */
		List<Integer> onSegment(int a, int b) {
			Point3d pa = d_points.get(a), pb = d_points.get(b);
			double dx = pb.x - pa.x, dy = pb.y - pa.y, dz = pb.z - pa.z;
			double len2 = dx * dx + dy * dy + dz * dz;
			List<double[]> found = new ArrayList<>();
			// The cell range is widened by the tolerance so that points just off the segment's
			// bounding box are still found.
			for (long x = cx(Math.min(pa.x, pb.x) - d_tol); x <= cx(Math.max(pa.x, pb.x) + d_tol); x++) {
				for (long y = cx(Math.min(pa.y, pb.y) - d_tol); y <= cx(Math.max(pa.y, pb.y) + d_tol); y++) {
					for (int m : d_cells.getOrDefault(cell(x, y), List.of())) {
						if (m == a || m == b)
							continue;
						Point3d p = d_points.get(m);
						// t is the point's position along a-b as a fraction of its length.
						double t = ((p.x - pa.x) * dx + (p.y - pa.y) * dy + (p.z - pa.z) * dz) / len2;
						if (t <= 0 || t >= 1)
							continue;
						double ex = pa.x + t * dx - p.x, ey = pa.y + t * dy - p.y, ez = pa.z + t * dz - p.z;
						// The point must lie within tol of the line and more than tol from either
						// end, so end points that are merely close are not counted as inside.
						if (ex * ex + ey * ey + ez * ez < d_tol * d_tol && t * Math.sqrt(len2) > d_tol && (1 - t) * Math.sqrt(len2) > d_tol)
							found.add(new double[] { t, m });
					}
				}
			}
			// Sorted by t so that the points run from a to b; a point met twice through shared
			// cell keys is kept once.
			found.sort((u, v) -> Double.compare(u[0], v[0]));
			List<Integer> result = new ArrayList<>(found.size());
			for (double[] f : found)
				if (!result.contains((int) f[1]))
					result.add((int) f[1]);
			return result;
		}
	}
}
