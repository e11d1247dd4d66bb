/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.transform.ITransform (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** An affine transform of 3D space. */
public interface ITransform extends Serializable {
    /** The transform as a matrix acting on column vectors (points have w = 1). */
    Matrix4d getMatrix();

    default TransformInfo getInfo() {
        return new TransformInfo(this);
    }

    default boolean isIdentity() {
        return TransformUtil.isIdentity(getMatrix(), 1e-12);
    }
}
