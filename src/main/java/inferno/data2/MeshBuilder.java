package inferno.data2;

import inferno.sim.Param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import thunderheadeng.units.IUnitSrc;

/**
 * Collects triangles (by indices into a vertex list) and marked edges (doors, exit doors, boundaries), then builds
 * the navigation mesh: vertices, tris, winged edges with their kinds, and the adjacency between them.
 */
public class MeshBuilder {

	public enum ErrorLevel {
		LIGHT,
		MODERATE,
		CRITICAL
	}

	/** a problem found while building, with the triangles and edges involved */
	public static class Error {
		public final ErrorLevel level;
		public final String msg;
		public final String fix;
		public final List<MObj> offendingObjs;

		public Error(ErrorLevel level, String msg, String fix, List<MObj> offendingObjs) {
			this.level = level;
			this.msg = msg;
			this.fix = fix;
			this.offendingObjs = offendingObjs;
		}
	}

	/** a triangle or edge given to the builder */
	public static abstract class MObj {
	}

	public static class MTri extends MObj {
		public final ANode node;
		public final Tri.Terrain terrain;
		public final int i1, i2, i3;
		public final Point2f[] uv;

		MTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3, Point2f[] uv) {
			this.node = node;
			this.terrain = terrain;
			this.i1 = i1;
			this.i2 = i2;
			this.i3 = i3;
			this.uv = uv;
		}
	}

	public static class MEdge extends MObj {
		/** EdgeData type: door, exit or boundary */
		public final int type;
		public final ANode node;
		public final int i1, i2;

		MEdge(int type, ANode node, int i1, int i2) {
			this.type = type;
			this.node = node;
			this.i1 = i1;
			this.i2 = i2;
		}
	}

	private final List<Point3d> d_points;
	private final List<MTri> d_tris = new ArrayList<>();
	private final Map<MTri, Integer> d_triIndex = new IdentityHashMap<>();
	private final Set<List<Integer>> d_triKeys = new HashSet<>();
	private final Map<Long, MEdge> d_edges = new LinkedHashMap<>();

	public MeshBuilder(List<Point3d> points) {
		d_points = points;
	}

	/** adds a tri of the node; returns null (and adds nothing) for bad indices, a repeated or a degenerate tri */
	public MTri addTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3, Point2f[] uv) {
		int n = d_points.size();
		if (node == null || i1 < 0 || i2 < 0 || i3 < 0 || i1 >= n || i2 >= n || i3 >= n || i1 == i2 || i2 == i3 || i1 == i3)
			return null;
		if (inferno.geom.Util.triArea(d_points.get(i1), d_points.get(i2), d_points.get(i3)) <= 1e-12)
			return null;
		Integer[] key = { i1, i2, i3 };
		Arrays.sort(key);
		if (!d_triKeys.add(Arrays.asList(key)))
			return null;
		MTri tri = new MTri(node, terrain, i1, i2, i3, uv);
		d_triIndex.put(tri, d_tris.size());
		d_tris.add(tri);
		return tri;
	}

	public MEdge addDoorEdge(ANode door, int i1, int i2) {
		return addEdge(new MEdge(EdgeData.DOOR, door, i1, i2));
	}

	public MEdge addExitDoorEdge(ANode door, int i1, int i2) {
		return addEdge(new MEdge(EdgeData.EXIT, door, i1, i2));
	}

	public MEdge addBoundaryEdge(int i1, int i2) {
		return addEdge(new MEdge(EdgeData.BOUNDARY, null, i1, i2));
	}

	private MEdge addEdge(MEdge edge) {
		d_edges.put(key(edge.i1, edge.i2), edge);
		return edge;
	}

	/** index of the tri in the mesh (its id), -1 if it was not added */
	public int indexOf(MTri tri) {
		Integer ix = d_triIndex.get(tri);
		return ix == null ? -1 : ix;
	}

	/** the tris that have the edge as one of their sides */
	public List<MTri> getAdjTris(MEdge edge) {
		List<MTri> result = new ArrayList<>();
		long k = key(edge.i1, edge.i2);
		for (MTri t : d_tris) {
			if (key(t.i1, t.i2) == k || key(t.i2, t.i3) == k || key(t.i3, t.i1) == k)
				result.add(t);
		}
		return result;
	}

	private static long key(int i1, int i2) {
		return ((long) Math.min(i1, i2) << 32) | Math.max(i1, i2);
	}

	/** builds the mesh, adding the problems found to errors (lengths in messages are in lenUnit) */
	public Mesh finish(Param param, List<Error> errors, IUnitSrc lenUnit) {
		// each node's tris are taken counterclockwise seen from above (input may be wound either way)
		Map<ANode, Double> nodeArea = new IdentityHashMap<>();
		for (MTri t : d_tris)
			nodeArea.merge(t.node, signedArea(t.i1, t.i2, t.i3), Double::sum);

		Map<Integer, Vertex> verts = new LinkedHashMap<>();
		Tri[] tris = new Tri[d_tris.size()];
		for (int m = 0; m < tris.length; m++) {
			MTri mt = d_tris.get(m);
			boolean flip = nodeArea.get(mt.node) < 0;
			Point2f[] uv = mt.uv;
			if (flip && uv != null)
				uv = new Point2f[] { uv[0], uv[2], uv[1] };
			tris[m] = new Tri(m, mt.node, mt.terrain, vertex(verts, mt.i1),
					vertex(verts, flip ? mt.i3 : mt.i2), vertex(verts, flip ? mt.i2 : mt.i3), uv);
		}

		Map<Vertex, Integer> pointIx = new IdentityHashMap<>();
		for (Map.Entry<Integer, Vertex> entry : verts.entrySet())
			pointIx.put(entry.getValue(), entry.getKey());

		// sides of each undirected edge (by point indices): t1 uses it from n1 to n2, t2 the other way
		Map<Long, Side> sides = new LinkedHashMap<>();
		List<Side> extraSides = new ArrayList<>();
		for (int m = 0; m < tris.length; m++) {
			Tri tri = tris[m];
			for (int k = 0; k < 3; k++) {
				Vertex a = tri.v[k], b = tri.v[(k + 1) % 3];
				Side side = sides.computeIfAbsent(key(pointIx.get(a), pointIx.get(b)), x -> new Side(a, b));
				if (!side.add(tri, a)) {
					// a third tri on an edge gets a wall of its own there
					Side extra = new Side(a, b);
					extra.add(tri, a);
					extraSides.add(extra);
					errors.add(new Error(ErrorLevel.MODERATE,
							String.format("More than two triangles share the edge from %s to %s.", fmt(a.p, lenUnit), fmt(b.p, lenUnit)),
							"Check for overlapping geometry there.", Collections.singletonList(d_tris.get(m))));
				}
			}
		}
		for (MEdge me : d_edges.values()) {
			if (me.i1 < 0 || me.i2 < 0 || me.i1 >= d_points.size() || me.i2 >= d_points.size() || !sides.containsKey(key(me.i1, me.i2))) {
				errors.add(new Error(ErrorLevel.LIGHT, "A marked edge is not an edge of any triangle.",
						"Check the edge's vertices.", Collections.singletonList(me)));
			}
		}

		List<Long> keys = new ArrayList<>(sides.keySet());
		List<Side> allSides = new ArrayList<>(sides.values());
		allSides.addAll(extraSides);
		WingedEdge[] edges = new WingedEdge[allSides.size()];
		Map<Tri, WingedEdge[]> triEdges = new IdentityHashMap<>();
		Map<ANode, List<WingedEdge>> doorEdges = new LinkedHashMap<>();
		int id = 0;
		for (Side side : allSides) {
			MEdge marked = id < keys.size() ? d_edges.get(keys.get(id)) : null;
			EdgeData data = edgeData(side, marked, errors);
			WingedEdge we = new WingedEdge(id, data, new Edge(side.n1, side.n2), side.t1, side.t2);
			edges[id++] = we;
			if (data.isDoor())
				doorEdges.computeIfAbsent(data.node, n -> new ArrayList<>()).add(we);
			for (Tri t : we.getAdjTris()) {
				WingedEdge[] te = triEdges.computeIfAbsent(t, x -> new WingedEdge[3]);
				for (int k = 0; k < 3; k++) {
					if (te[k] == null && isSide(t, k, we))
						te[k] = we;
				}
			}
		}

		Map<Vertex, List<Tri>> vertTris = new IdentityHashMap<>();
		for (Tri tri : tris) {
			WingedEdge[] te = triEdges.get(tri);
			tri.setAdjacency(te[0], te[1], te[2]);
			for (Vertex v : tri.v)
				vertTris.computeIfAbsent(v, x -> new ArrayList<>()).add(tri);
		}
		for (Map.Entry<Vertex, List<Tri>> entry : vertTris.entrySet())
			entry.getKey().setAdjacency(entry.getValue().toArray(new Tri[0]));
		for (Map.Entry<ANode, List<WingedEdge>> entry : doorEdges.entrySet())
			entry.getKey().setDoorEdges(chain(entry.getValue()));

		for (Error e : errors) {
			if (e.level != ErrorLevel.LIGHT)
				param.out.println("Mesh error: " + e.msg);
		}
		return new Mesh(verts.values().toArray(new Vertex[0]), edges, tris);
	}

	private Vertex vertex(Map<Integer, Vertex> verts, int ix) {
		return verts.computeIfAbsent(ix, i -> new Vertex(verts.size(), d_points.get(i)));
	}

	private double signedArea(int i1, int i2, int i3) {
		Point3d a = d_points.get(i1), b = d_points.get(i2), c = d_points.get(i3);
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean isSide(Tri t, int k, WingedEdge we) {
		Vertex a = t.v[k], b = t.v[(k + 1) % 3];
		return (a == we.base.n1 && b == we.base.n2) || (a == we.base.n2 && b == we.base.n1);
	}

	private static String fmt(Point3d p, IUnitSrc lenUnit) {
		return String.format("(%.3f, %.3f, %.3f) %s", p.x, p.y, p.z, lenUnit.getUnit());
	}

	/** the kind of an edge from its marking and the tris beside it */
	private EdgeData edgeData(Side side, MEdge marked, List<Error> errors) {
		boolean twoSided = side.t1 != null && side.t2 != null;
		if (marked != null && marked.type == EdgeData.EXIT)
			return new EdgeData(EdgeData.EXIT, marked.node);
		if (marked != null && marked.type == EdgeData.DOOR) {
			if (twoSided)
				return new EdgeData(EdgeData.DOOR, marked.node);
			errors.add(new Error(ErrorLevel.MODERATE, "A door edge has a triangle on only one side.",
					"Make sure the door lies between two rooms.", Collections.singletonList(marked)));
			return EdgeData.BOUNDARY_DATA;
		}
		// rooms meeting without a door are not connected
		if (marked != null || !twoSided || side.t1.node != side.t2.node)
			return EdgeData.BOUNDARY_DATA;
		return EdgeData.INTERNAL_DATA;
	}

	/** orders a door's edges end to end (a polyline from one end of the door to the other) */
	private static List<WingedEdge> chain(List<WingedEdge> edges) {
		if (edges.size() < 2)
			return edges;
		Map<Vertex, List<WingedEdge>> at = new HashMap<>();
		for (WingedEdge e : edges) {
			at.computeIfAbsent(e.v1(), v -> new ArrayList<>()).add(e);
			at.computeIfAbsent(e.v2(), v -> new ArrayList<>()).add(e);
		}
		List<WingedEdge> result = new ArrayList<>();
		Set<WingedEdge> used = Collections.newSetFromMap(new IdentityHashMap<>());
		while (result.size() < edges.size()) {
			// start a run at an end (a vertex with one unused edge) if there is one
			WingedEdge start = null;
			Vertex v = null;
			for (WingedEdge e : edges) {
				if (used.contains(e))
					continue;
				if (start == null)
					start = e;
				if (free(at.get(e.v1()), used) == 1) {
					start = e;
					v = e.v1();
					break;
				}
				if (free(at.get(e.v2()), used) == 1) {
					start = e;
					v = e.v2();
					break;
				}
			}
			if (v == null)
				v = start.v1();
			for (WingedEdge e = start; e != null; ) {
				used.add(e);
				result.add(e);
				v = e.v1() == v ? e.v2() : e.v1();
				WingedEdge next = null;
				for (WingedEdge cand : at.get(v)) {
					if (!used.contains(cand)) {
						next = cand;
						break;
					}
				}
				e = next;
			}
		}
		return result;
	}

	private static int free(Collection<WingedEdge> edges, Set<WingedEdge> used) {
		int n = 0;
		for (WingedEdge e : edges) {
			if (!used.contains(e))
				n++;
		}
		return n;
	}

	/** the tris on the two sides of an undirected edge */
	private static final class Side {
		final Vertex n1, n2;
		Tri t1, t2;

		Side(Vertex n1, Vertex n2) {
			this.n1 = n1;
			this.n2 = n2;
		}

		boolean add(Tri tri, Vertex from) {
			boolean forward = from == n1;
			if (forward && t1 == null)
				t1 = tri;
			else if (!forward && t2 == null)
				t2 = tri;
			else if (t1 == null)
				t1 = tri;	// wound against its neighbour (folded surface)
			else if (t2 == null)
				t2 = tri;
			else
				return false;
			return true;
		}
	}
}
