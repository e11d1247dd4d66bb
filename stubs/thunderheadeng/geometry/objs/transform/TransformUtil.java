/* Stand-in for the maker's library class thunderheadeng.geometry.objs.transform.TransformUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class TransformUtil {
    public static final ITransform IDENTITY = new Compound(Collections.emptyList());

    public static ITransform translate(double x, double y, double z) {
        return new TranslateXform(x, y, z);
    }

    public static ITransform translate(Vector3d v) {
        return new TranslateXform(v.x, v.y, v.z);
    }

    /** <i>first</i> followed by <i>then</i>. */
    public static ITransform concat(ITransform first, ITransform then) {
        if (first.isIdentity())
            return then;
        if (then.isIdentity())
            return first;
        List<ITransform> parts = new ArrayList<>(getParts(first));
        parts.addAll(getParts(then));
        return new Compound(parts);
    }

    /** The simple transforms a transform is made of, in the order they apply. */
    public static List<ITransform> getParts(ITransform xform) {
        return xform instanceof Compound ? ((Compound) xform).parts : Arrays.asList(xform);
    }

    static boolean isIdentity(Matrix4d m, double tol) {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (Math.abs(m.getElement(i, j) - (i == j ? 1 : 0)) > tol)
                    return false;
        return true;
    }

    /** The linear map m applied about <i>center</i> instead of the origin. */
    static Matrix4d about(Matrix4d m, Point3d center) {
        Matrix4d t = new Matrix4d();
        t.setIdentity();
        t.setTranslation(new Vector3d(center));
        t.mul(m);
        Matrix4d back = new Matrix4d();
        back.setIdentity();
        back.setTranslation(new Vector3d(-center.x, -center.y, -center.z));
        t.mul(back);
        return t;
    }

    /** Several transforms applied one after the other. */
    private static final class Compound implements ITransform {
        private static final long serialVersionUID = 1L;

        final List<ITransform> parts;

        Compound(List<ITransform> parts) {
            this.parts = parts;
        }

        @Override
        public Matrix4d getMatrix() {
            Matrix4d m = new Matrix4d();
            m.setIdentity();
            for (ITransform t : parts) {
                Matrix4d tm = t.getMatrix();
                tm.mul(m);
                m = tm;
            }
            return m;
        }
    }
}
