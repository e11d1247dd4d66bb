/* Stand-in for the maker's library class thunderheadeng.geometry.nmt.Face (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.PolyUtil;

/** A planar model face: its plane (normal by the right hand rule on the outer loop), loops and group ids (sorted). */
public class Face implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How finely to triangulate a face (no refinement beyond the face's own vertices is done). */
    public static class RefinementOptions implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public Plane3d plane;
    public final List<FaceLoop> edgeLoops = new ArrayList<>();
    public int[] groups;

    Face(Plane3d plane, int[] groups) {
        this.plane = plane;
        this.groups = groups;
    }

    public boolean partOfGroup(int id) {
        return NmtUtil.contains(groups, id);
    }

    /** Puts the face in the group. */
    public void addGroup(int id) {
        if (partOfGroup(id)) return;
        groups = Arrays.copyOf(groups, groups.length + 1);
        groups[groups.length - 1] = id;
        Arrays.sort(groups);
    }

    /** Removes the group ids the test accepts; true if any was removed. */
    public boolean removeGroupsIf(IntPredicate test) {
        int[] kept = Arrays.stream(groups).filter(g -> !test.test(g)).toArray();
        boolean changed = kept.length != groups.length;
        groups = kept;
        return changed;
    }

    /** Reverses the loops and the plane. */
    public void flipOrient() {
        for (FaceLoop loop : edgeLoops) {
            List<EdgeUse> rev = new ArrayList<>();
            for (int i = loop.edges.size() - 1; i >= 0; i--) rev.add(new EdgeUse(loop.edges.get(i).edge, !loop.edges.get(i).orient));
            loop.edges.clear();
            loop.edges.addAll(rev);
        }
        plane = plane.negate();
    }

    /** Whether this face uses the edge twice (an edge inside the face, not on its border). */
    public boolean isInternalEdge(Edge edge) {
        int n = 0;
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) if (eu.edge == edge) n++;
        }
        return n > 1;
    }

    public AABox getBounds() {
        AABox b = new AABox();
        for (FaceLoop loop : edgeLoops) {
            if (loop.vert != null) b.add(loop.vert.loc);
            for (EdgeUse eu : loop.edges) b.add(eu.start().loc);
        }
        return b;
    }

    /** The vertex loops (edge loops only), the outer (largest) one first. */
    private List<List<Vertex>> vertLoops() {
        List<List<Vertex>> r = new ArrayList<>();
        for (FaceLoop loop : edgeLoops) {
            if (loop.edges.isEmpty()) continue;
            List<Vertex> vs = new ArrayList<>();
            for (EdgeUse eu : loop.edges) vs.add(eu.start());
            r.add(vs);
        }
        r.sort(Comparator.comparingDouble(l -> -Util3D.simplePolygonArea(l.stream().map(v -> v.loc).collect(Collectors.toList()))));
        return r;
    }

    /** The face as geometry: a polygon with the face's loops (the first the outer one). */
    public IFace toGeomFace() {
        return PolyUtil.newPoly(vertLoops().stream().map(l -> l.stream().map(v -> new Point3d(v.loc)).toArray(Point3d[]::new)).toArray(Point3d[][]::new));
    }

    /** Triangles covering the face (ear clipping, holes joined to the outer loop by bridges). */
    public Triangulation triangulate(RefinementOptions options) {
        Matrix4d w2l = Util.getWorldToLocalXform(plane);
        List<Point3d> verts = new ArrayList<>();
        List<double[]> xy = new ArrayList<>();
        Map<Vertex, Integer> ix = new IdentityHashMap<>();
        List<List<Integer>> loops = new ArrayList<>();
        for (List<Vertex> vl : vertLoops()) {
            List<Integer> loop = new ArrayList<>();
            for (Vertex v : vl) {
                loop.add(ix.computeIfAbsent(v, k -> {
                    Point3d p = new Point3d(k.loc);
                    verts.add(new Point3d(k.loc));
                    w2l.transform(p);
                    xy.add(new double[] { p.x, p.y });
                    return verts.size() - 1;
                }));
            }
            loops.add(loop);
        }
        if (loops.isEmpty()) return new Triangulation(new Point3d[0], new int[0]);
        loops.sort(Comparator.comparingDouble(l -> -Math.abs(area(l, xy))));
        List<Integer> poly = loops.get(0);
        if (area(poly, xy) < 0) Collections.reverse(poly);
        List<List<Integer>> holes = new ArrayList<>(loops.subList(1, loops.size()));
        for (List<Integer> h : holes) if (area(h, xy) > 0) Collections.reverse(h);
        holes.sort(Comparator.comparingDouble(h -> -h.stream().mapToDouble(i -> xy.get(i)[0]).max().getAsDouble()));
        for (int hi = 0; hi < holes.size(); hi++) poly = bridge(poly, holes.get(hi), holes.subList(hi + 1, holes.size()), xy);
        return new Triangulation(verts.toArray(new Point3d[0]), earClip(poly, xy));
    }

    private static double area(List<Integer> loop, List<double[]> xy) {
        double s = 0;
        for (int i = 0, n = loop.size(); i < n; i++) {
            double[] a = xy.get(loop.get(i)), b = xy.get(loop.get((i + 1) % n));
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2;
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /** Whether segments ab and cd cross at a point inside both. */
    private static boolean crosses(double[] a, double[] b, double[] c, double[] d) {
        double d1 = cross(a, b, c), d2 = cross(a, b, d), d3 = cross(c, d, a), d4 = cross(c, d, b);
        return (d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0);
    }

    private static boolean blocked(double[] a, double[] b, List<Integer> loop, List<double[]> xy) {
        for (int i = 0, n = loop.size(); i < n; i++) {
            if (crosses(a, b, xy.get(loop.get(i)), xy.get(loop.get((i + 1) % n)))) return true;
        }
        return false;
    }

    /** Joins the hole to the polygon by a two-way bridge from the hole's rightmost vertex to the nearest vertex it sees. */
    private static List<Integer> bridge(List<Integer> poly, List<Integer> hole, List<List<Integer>> others, List<double[]> xy) {
        int m = 0;
        for (int i = 1; i < hole.size(); i++) if (xy.get(hole.get(i))[0] > xy.get(hole.get(m))[0]) m = i;
        double[] hm = xy.get(hole.get(m));
        int best = -1;
        double bestD = Double.POSITIVE_INFINITY;
        for (int pass = 0; pass < 2 && best < 0; pass++) {
            for (int i = 0; i < poly.size(); i++) {
                double[] p = xy.get(poly.get(i));
                double d = (p[0] - hm[0]) * (p[0] - hm[0]) + (p[1] - hm[1]) * (p[1] - hm[1]);
                if (d >= bestD) continue;
                if (pass == 0 && (blocked(hm, p, poly, xy) || blocked(hm, p, hole, xy) || others.stream().anyMatch(o -> blocked(hm, p, o, xy)))) continue;
                best = i;
                bestD = d;
            }
        }
        List<Integer> r = new ArrayList<>(poly.subList(0, best + 1));
        for (int i = 0; i <= hole.size(); i++) r.add(hole.get((m + i) % hole.size()));
        r.addAll(poly.subList(best, poly.size()));
        return r;
    }

    private static int[] earClip(List<Integer> poly, List<double[]> xy) {
        List<Integer> rem = new ArrayList<>(poly);
        int[] tris = new int[3 * Math.max(0, rem.size() - 2)];
        int nt = 0;
        while (rem.size() > 3) {
            int n = rem.size(), ear = -1;
            for (int i = 0; i < n && ear < 0; i++) {
                int a = rem.get((i + n - 1) % n), b = rem.get(i), c = rem.get((i + 1) % n);
                double[] pa = xy.get(a), pb = xy.get(b), pc = xy.get(c);
                if (cross(pa, pb, pc) <= 1e-12) continue;
                boolean empty = true;
                for (int j = 0; j < n && empty; j++) {
                    int q = rem.get(j);
                    if (q == a || q == b || q == c) continue;
                    double[] pq = xy.get(q);
                    empty = !(cross(pa, pb, pq) > 0 && cross(pb, pc, pq) > 0 && cross(pc, pa, pq) > 0);
                }
                if (empty) ear = i;
            }
            if (ear < 0) ear = 0; // degenerate remainder: clip anyway
            tris[nt++] = rem.get((ear + n - 1) % n);
            tris[nt++] = rem.get(ear);
            tris[nt++] = rem.get((ear + 1) % n);
            rem.remove(ear);
        }
        if (rem.size() == 3) {
            tris[nt++] = rem.get(0);
            tris[nt++] = rem.get(1);
            tris[nt++] = rem.get(2);
        }
        return Arrays.copyOf(tris, nt);
    }
}
