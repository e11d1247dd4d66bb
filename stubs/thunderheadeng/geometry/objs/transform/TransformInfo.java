/* Stand-in for the maker's library class thunderheadeng.geometry.objs.transform.TransformInfo (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A transform ready to apply to points and vectors (its matrix is computed once). */
public class TransformInfo {
    public final ITransform xform;
    private final Matrix4d d_matrix;

    public TransformInfo(ITransform xform) {
        this.xform = xform;
        d_matrix = xform.getMatrix();
    }

    public Matrix4d getMatrix() {
        return new Matrix4d(d_matrix);
    }

    public boolean isIdentity() {
        return TransformUtil.isIdentity(d_matrix, 1e-12);
    }

    public Point3d transform(Point3d p) {
        Point3d r = new Point3d();
        d_matrix.transform(p, r);
        return r;
    }

    public Vector3d transform(Vector3d v) {
        Vector3d r = new Vector3d();
        d_matrix.transform(v, r);
        return r;
    }

    /** Factor by which lengths in the xy plane grow (geometric mean of the x and y axis scales). */
    public double getPlanarScale() {
        Vector3d x = transform(new Vector3d(1, 0, 0)), y = transform(new Vector3d(0, 1, 0));
        return Math.sqrt(x.length() * y.length());
    }
}
