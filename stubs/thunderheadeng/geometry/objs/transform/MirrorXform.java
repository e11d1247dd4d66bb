/* Stand-in for the maker's library class thunderheadeng.geometry.objs.transform.MirrorXform (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Plane3d;

/** A reflection through a plane (points p with plane.dot(p) = 0 stay). */
public class MirrorXform implements ITransform {
    private static final long serialVersionUID = 1L;

    public final Plane3d plane;

    public MirrorXform(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    public Matrix4d getMatrix() {
        double len = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        double[] n = { plane.x / len, plane.y / len, plane.z / len };
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++)
                m.setElement(i, j, (i == j ? 1 : 0) - 2 * n[i] * n[j]);
            m.setElement(i, 3, -2 * n[i] * plane.w / len);
        }
        return m;
    }
}
