/* Stand-in for the maker's library class thunderheadeng.geometry.objs.ShapeGeom (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A 2D shape (in its local xy plane) placed in 3D by a local-to-world transform. Its closed outlines become polygon faces
 * (outlines inside an odd number of others are holes of the smallest one around them), its open ones polylines.
 */
public class ShapeGeom implements IGeom {
    private static final long serialVersionUID = 1L;

    /** Flatness of curved outlines, in shape units. */
    private static final double FLATNESS = 1e-3;

    private final List<IGeom> d_parts = new ArrayList<>();

    public ShapeGeom(Shape shape, Matrix4d xform) {
        List<List<Point2D>> closed = new ArrayList<>();
        List<Point2D> cur = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
            case PathIterator.SEG_MOVETO:
                addOpen(cur, xform);
                cur = new ArrayList<>();
                cur.add(new Point2D.Double(c[0], c[1]));
                break;
            case PathIterator.SEG_LINETO:
                cur.add(new Point2D.Double(c[0], c[1]));
                break;
            case PathIterator.SEG_CLOSE:
                if (cur.size() > 1 && cur.get(0).distance(cur.get(cur.size() - 1)) < 1e-12)
                    cur.remove(cur.size() - 1);
                if (cur.size() >= 3)
                    closed.add(cur);
                cur = new ArrayList<>();
                break;
            }
        }
        addOpen(cur, xform);
        addFaces(closed, xform);
    }

    private void addOpen(List<Point2D> pts, Matrix4d xform) {
        if (pts.size() >= 2)
            d_parts.add(new PolyLine(to3d(pts, xform)));
    }

    private static Point3d[] to3d(List<Point2D> pts, Matrix4d xform) {
        Point3d[] r = new Point3d[pts.size()];
        for (int m = 0; m < r.length; m++) {
            r[m] = new Point3d(pts.get(m).getX(), pts.get(m).getY(), 0);
            xform.transform(r[m]);
        }
        return r;
    }

    private static Path2D toPath(List<Point2D> loop) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(loop.get(0).getX(), loop.get(0).getY());
        for (Point2D q : loop)
            p.lineTo(q.getX(), q.getY());
        p.closePath();
        return p;
    }

    private static double area(List<Point2D> loop) {
        double a = 0;
        for (int m = 0, n = loop.size(); m < n; m++) {
            Point2D p = loop.get(m), q = loop.get((m + 1) % n);
            a += p.getX() * q.getY() - q.getX() * p.getY();
        }
        return Math.abs(a) / 2;
    }

    private void addFaces(List<List<Point2D>> loops, Matrix4d xform) {
        int n = loops.size();
        Path2D[] paths = new Path2D[n];
        for (int m = 0; m < n; m++)
            paths[m] = toPath(loops.get(m));
        // the loops each loop lies in (tested with its first point)
        List<List<Integer>> holes = new ArrayList<>();
        boolean[] outer = new boolean[n];
        int[] parent = new int[n];
        for (int m = 0; m < n; m++) {
            holes.add(new ArrayList<>());
            int depth = 0;
            parent[m] = -1;
            Point2D p = loops.get(m).get(0);
            for (int k = 0; k < n; k++) {
                if (k != m && paths[k].contains(p)) {
                    depth++;
                    if (parent[m] < 0 || area(loops.get(k)) < area(loops.get(parent[m])))
                        parent[m] = k;
                }
            }
            outer[m] = depth % 2 == 0;
        }
        for (int m = 0; m < n; m++)
            if (!outer[m] && parent[m] >= 0)
                holes.get(parent[m]).add(m);
        for (int m = 0; m < n; m++) {
            if (!outer[m])
                continue;
            Point3d[][] polyLoops = new Point3d[1 + holes.get(m).size()][];
            polyLoops[0] = to3d(loops.get(m), xform);
            for (int h = 0; h < holes.get(m).size(); h++)
                polyLoops[h + 1] = to3d(loops.get(holes.get(m).get(h)), xform);
            d_parts.add(PolyUtil.newPoly(polyLoops));
        }
    }

    @Override
    public List<? extends IGeom> getParts() {
        return d_parts;
    }

    @Override
    public int getNumPrims(int types) {
        int n = 0;
        for (IGeom g : d_parts)
            n += g.getNumPrims(types);
        return n;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        List<IGeom> parts = new ArrayList<>(d_parts.size());
        for (IGeom g : d_parts)
            parts.add(g.transform(ti, options));
        return GeomUtil.group(parts);
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        for (IGeom g : d_parts)
            g.getBoundingBox(box);
        return box;
    }
}
