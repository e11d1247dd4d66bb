/* Part of the stand-in for the maker's library package thunderheadeng.geometry.objs (not available): the shared code of its polygons. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;

/** A planar polygon given by its loops (loop 0 outer, the others holes). */
abstract class APoly implements IPolygon {
    private static final long serialVersionUID = 1L;

    final Point3d[][] d_loops;

    APoly(Point3d[][] loops) {
        d_loops = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            d_loops[l] = new Point3d[loops[l].length];
            for (int m = 0; m < loops[l].length; m++)
                d_loops[l][m] = new Point3d(loops[l][m]);
        }
    }

    @Override
    public int getNumLoops() {
        return d_loops.length;
    }

    @Override
    public int getNumPoints(int loop) {
        return d_loops[loop].length;
    }

    @Override
    public Point3d getPoint(int loop, int index) {
        return new Point3d(d_loops[loop][index]);
    }

    /** Unit normal by Newell's method (counter-clockwise outer loop seen from the tip). */
    Vector3d normal() {
        Vector3d n = new Vector3d();
        Point3d[] pts = d_loops[0];
        for (int m = 0; m < pts.length; m++) {
            Point3d a = pts[m], b = pts[(m + 1) % pts.length];
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        if (n.lengthSquared() > 0)
            n.normalize();
        return n;
    }

    /** The two coordinates kept when the polygon is flattened along its dominant normal axis. */
    private int[] axes() {
        Vector3d n = normal();
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        return az >= ax && az >= ay ? new int[] { 0, 1 } : ax >= ay ? new int[] { 1, 2 } : new int[] { 2, 0 };
    }

    private static double c(Point3d p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    private boolean inside(Point3d p, int[] ax) {
        boolean in = false;
        for (Point3d[] loop : d_loops)
            for (int m = 0, k = loop.length - 1; m < loop.length; k = m++) {
                double yi = c(loop[m], ax[1]), yk = c(loop[k], ax[1]);
                if ((yi > c(p, ax[1])) != (yk > c(p, ax[1]))
                        && c(p, ax[0]) < (c(loop[k], ax[0]) - c(loop[m], ax[0])) * (c(p, ax[1]) - yi) / (yk - yi) + c(loop[m], ax[0]))
                    in = !in;
            }
        return in;
    }

    @Override
    public Point3d project(Point3d p) {
        Vector3d n = normal();
        Vector3d d = new Vector3d();
        d.sub(p, d_loops[0][0]);
        Point3d onPlane = new Point3d(n);
        onPlane.scaleAdd(-d.dot(n), p);
        if (inside(onPlane, axes()))
            return onPlane;
        Point3d best = null;
        for (Point3d[] loop : d_loops)
            for (int m = 0; m < loop.length; m++) {
                Point3d q = closestOnSeg(p, loop[m], loop[(m + 1) % loop.length]);
                if (best == null || q.distanceSquared(p) < best.distanceSquared(p))
                    best = q;
            }
        return best;
    }

    static Point3d closestOnSeg(Point3d p, Point3d a, Point3d b) {
        Vector3d ab = new Vector3d(), ap = new Vector3d();
        ab.sub(b, a);
        ap.sub(p, a);
        double len2 = ab.lengthSquared();
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ap.dot(ab) / len2));
        Point3d q = new Point3d(ab);
        q.scaleAdd(t, a);
        return q;
    }

    /** Ear clipping of the outer loop; a polygon with holes is cut as a model face with those loops (nmt.Face). */
    @Override
    public Mesh triangulate(double tol) {
        if (d_loops.length > 1) {
            Model model = new Model();
            if (!model.addPolygonFace(0, new Plane3d(normal(), d_loops[0][0]), d_loops))
                return new Mesh(new Point3d[0], new int[0]);
            Triangulation t = model.getFaces().get(0).triangulate(new Face.RefinementOptions());
            return new Mesh(t.verts, t.tris);
        }
        Point3d[] pts = d_loops[0];
        int[] ax = axes();
        List<Integer> idx = new ArrayList<>();
        for (int m = 0; m < pts.length; m++)
            idx.add(m);
        double area = 0;
        for (int m = 0; m < pts.length; m++)
            area += cross(pts[m], pts[(m + 1) % pts.length], ax);
        double sign = area >= 0 ? 1 : -1;
        List<Integer> tris = new ArrayList<>();
        int guard = 0;
        while (idx.size() > 3 && guard++ < pts.length * pts.length) {
            boolean clipped = false;
            for (int m = 0; m < idx.size(); m++) {
                int a = idx.get((m + idx.size() - 1) % idx.size()), b = idx.get(m), c = idx.get((m + 1) % idx.size());
                if (sign * turn(pts[a], pts[b], pts[c], ax) <= tol * tol)
                    continue;
                boolean ear = true;
                for (int o : idx)
                    if (o != a && o != b && o != c && inTri(pts[o], pts[a], pts[b], pts[c], ax, sign)) {
                        ear = false;
                        break;
                    }
                if (ear) {
                    tris.add(a);
                    tris.add(b);
                    tris.add(c);
                    idx.remove(m);
                    clipped = true;
                    break;
                }
            }
            if (!clipped)
                break;
        }
        if (idx.size() == 3)
            tris.addAll(idx);
        Point3d[] verts = new Point3d[pts.length];
        for (int m = 0; m < pts.length; m++)
            verts[m] = new Point3d(pts[m]);
        int[] ind = new int[tris.size()];
        for (int m = 0; m < ind.length; m++)
            ind[m] = tris.get(m);
        return new Mesh(verts, ind);
    }

    private static double cross(Point3d a, Point3d b, int[] ax) {
        return c(a, ax[0]) * c(b, ax[1]) - c(b, ax[0]) * c(a, ax[1]);
    }

    private static double turn(Point3d a, Point3d b, Point3d c, int[] ax) {
        return (c(b, ax[0]) - c(a, ax[0])) * (c(c, ax[1]) - c(a, ax[1])) - (c(b, ax[1]) - c(a, ax[1])) * (c(c, ax[0]) - c(a, ax[0]));
    }

    private static boolean inTri(Point3d p, Point3d a, Point3d b, Point3d c, int[] ax, double sign) {
        return sign * turn(a, b, p, ax) >= 0 && sign * turn(b, c, p, ax) >= 0 && sign * turn(c, a, p, ax) >= 0;
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        for (Point3d[] loop : d_loops)
            for (Point3d p : loop)
                box.add(p);
        return box;
    }
}
