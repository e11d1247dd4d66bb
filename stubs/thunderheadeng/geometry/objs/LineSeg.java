/* Stand-in for the maker's library class thunderheadeng.geometry.objs.LineSeg (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A straight segment from p1 to p2. */
public class LineSeg implements ICurve {
    private static final long serialVersionUID = 1L;

    public final Point3d p1, p2;

    public LineSeg(Point3d p1, Point3d p2) {
        this.p1 = new Point3d(p1);
        this.p2 = new Point3d(p2);
    }

    @Override
    public Point3d[] getPoints(double tol) {
        return new Point3d[] { new Point3d(p1), new Point3d(p2) };
    }

    @Override
    public LineSeg transform(TransformInfo ti, int options) {
        return new LineSeg(ti.transform(p1), ti.transform(p2));
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        box.add(p1);
        box.add(p2);
        return box;
    }
}
