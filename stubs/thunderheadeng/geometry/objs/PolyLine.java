/* Stand-in for the maker's library class thunderheadeng.geometry.objs.PolyLine (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Straight segments through verts in order: one edge primitive. */
public class PolyLine implements ICurve {
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;

    public PolyLine(Point3d[] verts) {
        this.verts = new Point3d[verts.length];
        for (int m = 0; m < verts.length; m++)
            this.verts[m] = new Point3d(verts[m]);
    }

    @Override
    public Point3d[] getPoints(double tol) {
        return new PolyLine(verts).verts;
    }

    @Override
    public PolyLine transform(TransformInfo ti, int options) {
        Point3d[] pts = new Point3d[verts.length];
        for (int m = 0; m < verts.length; m++)
            pts[m] = ti.transform(verts[m]);
        return new PolyLine(pts);
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        for (Point3d p : verts)
            box.add(p);
        return box;
    }
}
