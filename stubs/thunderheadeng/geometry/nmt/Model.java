/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.Model (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.ITest;

/**
 * Non-manifold boundary model of planar faces: vertices (shared by location), straight edges (shared by end points)
 * and faces bounded by loops of edge uses.
 */
public class Model implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final List<Face> d_faces = new ArrayList<>();
    private final Set<Edge> d_edges = new LinkedHashSet<>();
    private final Set<Vertex> d_verts = new LinkedHashSet<>();
    private final Map<Point3d, Vertex> d_vertAt = new HashMap<>();

    public Model() {
    }

    public List<Face> getFaces() {
        return Collections.unmodifiableList(d_faces);
    }

    /** The faces in the group. */
    public Collection<Face> getFaces(int groupId) {
        return d_faces.stream().filter(f -> f.partOfGroup(groupId)).collect(Collectors.toList());
    }

    public Collection<Edge> getEdges() {
        return Collections.unmodifiableSet(d_edges);
    }

    public Collection<Vertex> getVerts() {
        return Collections.unmodifiableSet(d_verts);
    }

    public AABox getBoundingBox() {
        AABox b = new AABox();
        for (Vertex v : d_verts) b.add(v.loc);
        return b;
    }

    /** The edges whose bounds the test finds at least partly inside. */
    public Collection<Edge> findEdge(ITest<AABox> test) {
        return d_edges.stream().filter(e -> test.test(new AABox(e.v1.loc, e.v2.loc)).positive).collect(Collectors.toList());
    }

    /** The faces whose bounds meet the box. */
    public List<Face> findFaces(AABox box) {
        return d_faces.stream().filter(f -> box.intersects(f.getBounds())).collect(Collectors.toList());
    }

    private Vertex vertexAt(Point3d p) {
        return d_vertAt.computeIfAbsent(new Point3d(p), k -> {
            Vertex v = new Vertex(k);
            d_verts.add(v);
            return v;
        });
    }

    private Edge edgeBetween(Vertex a, Vertex b, int[] groups) {
        for (Edge e : a.edges) if (e.other(a) == b) return e;
        Edge e = new Edge(a, b, groups);
        a.edges.add(e);
        b.edges.add(e);
        d_edges.add(e);
        return e;
    }

    /**
     * Adds a face in the group with a loop through each point array (the first the outer one; consecutive duplicate
     * points dropped), sharing vertices and edges with the model; false if the outer loop has fewer than 3 distinct points.
     */
    public boolean addPolygonFace(int group, Plane3d plane, Point3d[]... loops) {
        Face f = new Face(plane, new int[] { group });
        for (Point3d[] points : loops) {
            List<Point3d> pts = new ArrayList<>();
            for (Point3d p : points) if (pts.isEmpty() || !pts.get(pts.size() - 1).equals(p)) pts.add(p);
            while (pts.size() > 1 && pts.get(0).equals(pts.get(pts.size() - 1))) pts.remove(pts.size() - 1);
            if (pts.size() < 3) {
                if (f.edgeLoops.isEmpty()) return false;
                continue;
            }
            FaceLoop loop = new FaceLoop();
            for (int i = 0; i < pts.size(); i++) {
                Vertex a = vertexAt(pts.get(i)), b = vertexAt(pts.get((i + 1) % pts.size()));
                Edge e = edgeBetween(a, b, new int[0]);
                loop.edges.add(new EdgeUse(e, e.v1 == a));
                if (!e.faces.contains(f)) e.faces.add(f);
            }
            f.edgeLoops.add(loop);
        }
        d_faces.add(f);
        return true;
    }

    /** Adds copies of the faces (with their loops), edges and vertices; copies share vertices and edges by location. */
    public void add(Collection<Face> faces, Collection<Edge> edges, Collection<Vertex> verts) {
        Map<Edge, Edge> edgeMap = new IdentityHashMap<>();
        for (Face f : faces) {
            Face nf = new Face(f.plane, f.groups.clone());
            for (FaceLoop loop : f.edgeLoops) {
                FaceLoop nl = new FaceLoop();
                if (loop.vert != null) {
                    nl.vert = vertexAt(loop.vert.loc);
                    nl.vert.face = nf;
                }
                for (EdgeUse eu : loop.edges) {
                    Edge ne = edgeMap.computeIfAbsent(eu.edge, this::copyEdge);
                    nl.edges.add(new EdgeUse(ne, eu.orient == (ne.v1.loc.equals(eu.edge.v1.loc))));
                    if (!ne.faces.contains(nf)) ne.faces.add(nf);
                }
                nf.edgeLoops.add(nl);
            }
            d_faces.add(nf);
        }
        for (Edge e : edges) edgeMap.computeIfAbsent(e, this::copyEdge);
        for (Vertex v : verts) vertexAt(v.loc);
    }

    private Edge copyEdge(Edge e) {
        Edge ne = edgeBetween(vertexAt(e.v1.loc), vertexAt(e.v2.loc), e.groups.clone());
        ne.groups = e.groups.clone();
        return ne;
    }

    /** A deep copy. */
    @Override
    public Model clone() {
        Model m = new Model();
        m.add(d_faces, d_edges, d_verts);
        return m;
    }

    /** Removes an edge no face uses; with deleteVerts also its vertices that are left without edges or face. */
    public void deleteEdge(Edge edge, boolean deleteVerts) {
        d_edges.remove(edge);
        for (Vertex v : new Vertex[] { edge.v1, edge.v2 }) {
            v.edges.remove(edge);
            if (deleteVerts && v.edges.isEmpty() && v.face == null) deleteVertex(v);
        }
    }

    public void deleteVertex(Vertex v) {
        d_verts.remove(v);
        d_vertAt.remove(v.loc);
    }

    /** Removes a vertex lying alone inside a face. */
    public void removeVertexFromFace(Vertex v) {
        if (v.face != null) v.face.edgeLoops.removeIf(l -> l.vert == v);
        v.face = null;
        deleteVertex(v);
    }

    /** Removes an edge used only inside one face (used twice by it); nothing changes if its loops would not close. */
    public void removeEdgeFromFace(Edge edge) {
        Face f = edge.faces.get(0);
        List<FaceLoop> loops = chain(f, null, edge);
        if (loops == null) return;
        f.edgeLoops.removeIf(l -> !l.edges.isEmpty());
        f.edgeLoops.addAll(loops);
        edge.faces.clear();
        deleteEdge(edge, false);
    }

    /** Merges the two faces sharing the edge into the first (the second turned to match its orientation), dropping the edge. */
    public void removeEdgeFromFaces(Edge edge) {
        Face f1 = edge.faces.get(0), f2 = edge.faces.get(1);
        EdgeUse u1 = use(f1, edge), u2 = use(f2, edge);
        if (u1.orient == u2.orient) f2.flipOrient();
        List<FaceLoop> loops = chain(f1, f2, edge);
        if (loops == null) return;
        f1.edgeLoops.removeIf(l -> !l.edges.isEmpty());
        f1.edgeLoops.addAll(loops);
        for (FaceLoop l : f2.edgeLoops) {
            if (l.vert != null) {
                l.vert.face = f1;
                f1.edgeLoops.add(l);
            }
            for (EdgeUse eu : l.edges) {
                eu.edge.faces.remove(f2);
                if (!eu.edge.faces.contains(f1)) eu.edge.faces.add(f1);
            }
        }
        d_faces.remove(f2);
        edge.faces.clear();
        deleteEdge(edge, false);
    }

    private static EdgeUse use(Face f, Edge e) {
        for (FaceLoop l : f.edgeLoops) for (EdgeUse eu : l.edges) if (eu.edge == e) return eu;
        throw new IllegalArgumentException("Face isn't using that edge.");
    }

    /** The edge loops of the faces rebuilt without the edge's uses; null if they do not close. */
    private static List<FaceLoop> chain(Face f1, Face f2, Edge drop) {
        List<EdgeUse> uses = new ArrayList<>();
        for (Face f : f2 == null ? new Face[] { f1 } : new Face[] { f1, f2 }) {
            for (FaceLoop l : f.edgeLoops) for (EdgeUse eu : l.edges) if (eu.edge != drop) uses.add(eu);
        }
        Map<Vertex, List<EdgeUse>> from = new IdentityHashMap<>();
        for (EdgeUse eu : uses) from.computeIfAbsent(eu.start(), k -> new ArrayList<>()).add(eu);
        List<FaceLoop> loops = new ArrayList<>();
        for (EdgeUse first : uses) {
            if (!from.get(first.start()).remove(first)) continue; // already chained
            FaceLoop loop = new FaceLoop();
            loop.edges.add(first);
            Vertex at = first.end();
            while (at != first.start()) {
                List<EdgeUse> next = from.get(at);
                if (next == null || next.isEmpty()) return null;
                EdgeUse eu = next.remove(0);
                loop.edges.add(eu);
                at = eu.end();
            }
            loops.add(loop);
        }
        return loops;
    }

    /** Removes each vertex joining exactly two edges, the two edges becoming one (groups of the first). */
    public void removeVerticesFromEdges(List<Vertex> verts) {
        for (Vertex v : verts) {
            if (v.edges.size() != 2) continue;
            Edge e1 = v.edges.get(0), e2 = v.edges.get(1);
            Vertex a = e1.other(v), b = e2.other(v);
            if (e1 == e2 || a == b) continue;
            Edge ne = new Edge(a, b, e1.groups.clone());
            for (Face f : e1.faces) {
                ne.faces.add(f);
                for (FaceLoop l : f.edgeLoops) {
                    for (int i = 0; i < l.edges.size() && l.edges.size() > 1; i++) {
                        int j = (i + 1) % l.edges.size();
                        EdgeUse ui = l.edges.get(i), uj = l.edges.get(j);
                        if ((ui.edge == e1 && uj.edge == e2) || (ui.edge == e2 && uj.edge == e1)) {
                            l.edges.set(i, new EdgeUse(ne, ui.start() == a));
                            l.edges.remove(j);
                        }
                    }
                }
            }
            a.edges.remove(e1);
            b.edges.remove(e2);
            a.edges.add(ne);
            b.edges.add(ne);
            d_edges.remove(e1);
            d_edges.remove(e2);
            d_edges.add(ne);
            v.edges.clear();
            deleteVertex(v);
        }
    }
}
