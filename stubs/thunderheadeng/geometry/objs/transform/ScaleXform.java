/* Stand-in for the maker's library class thunderheadeng.geometry.objs.transform.ScaleXform (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** A scale along the axes about <i>center</i>. */
public class ScaleXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    public final double x, y, z;

    public ScaleXform(Point3d center, double x, double y, double z) {
        this.center = new Point3d(center);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Matrix4d getMatrix() {
        Matrix4d s = new Matrix4d();
        s.setIdentity();
        s.m00 = x;
        s.m11 = y;
        s.m22 = z;
        return TransformUtil.about(s, center);
    }
}
