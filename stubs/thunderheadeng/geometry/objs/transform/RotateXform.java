/* Stand-in for the maker's library class thunderheadeng.geometry.objs.transform.RotateXform (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A rotation by <i>angle</i> radians about the axis through <i>center</i>. */
public class RotateXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final Point3d center;
    public final Vector3d axis;
    public final double angle;

    public RotateXform(Point3d center, Vector3d axis, double angle) {
        this.center = new Point3d(center);
        this.axis = new Vector3d(axis);
        this.angle = angle;
    }

    @Override
    public Matrix4d getMatrix() {
        Matrix4d r = new Matrix4d();
        r.set(new AxisAngle4d(axis, angle));
        return TransformUtil.about(r, center);
    }
}
