/* Stand-in for the maker's library class thunderheadeng.geometry.Util (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Clamping and transform helpers. */
public final class Util {
    private Util() {
    }

    public static double clampT(double v, double min, double max) {
        return v < min ? min : v > max ? max : v;
    }

    public static Matrix4d translateMat(double x, double y, double z) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(new Vector3d(x, y, z));
        return m;
    }

    /**
     * Transform from a plane's local frame to the world: local z=0 is the plane, local z its unit normal, local x as
     * close to world x as the plane allows (world y for planes facing along x), origin the world origin's foot on it.
     */
    public static Matrix4d getLocalToWorldXform(Plane3d plane) {
        Vector3d n = plane.getNormal();
        double len = n.length();
        n.scale(1 / len);
        Vector3d x = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
        x.scaleAdd(-x.dot(n), n, x);
        x.normalize();
        Vector3d y = new Vector3d();
        y.cross(n, x);
        double d = -plane.w / len;
        return new Matrix4d(x.x, y.x, n.x, n.x * d, x.y, y.y, n.y, n.y * d, x.z, y.z, n.z, n.z * d, 0, 0, 0, 1);
    }

    /** Inverse of getLocalToWorldXform. */
    public static Matrix4d getWorldToLocalXform(Plane3d plane) {
        Matrix4d m = getLocalToWorldXform(plane);
        m.invert();
        return m;
    }
}
