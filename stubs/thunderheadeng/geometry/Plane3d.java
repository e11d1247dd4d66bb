/* Stand-in for the maker's library class thunderheadeng.geometry.Plane3d (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The plane x*px + y*py + z*pz + w = 0; (x,y,z) is its normal, the positive side is the side it points to. */
public class Plane3d implements Serializable {
    private static final long serialVersionUID = 1L;

    public final double x, y, z, w;

    public Plane3d(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** The plane through p with this normal. */
    public Plane3d(Vector3d normal, Point3d p) {
        this(normal.x, normal.y, normal.z, -(normal.x * p.x + normal.y * p.y + normal.z * p.z));
    }

    public Vector3d getNormal() {
        return new Vector3d(x, y, z);
    }

    /** Signed distance of p from the plane, in units of the normal's length. */
    public double dot(Point3d p) {
        return x * p.x + y * p.y + z * p.z + w;
    }

    /** The same plane facing the other way. */
    public Plane3d negate() {
        return new Plane3d(-x, -y, -z, -w);
    }

    /** The foot of the perpendicular from p onto the plane. */
    public Point3d projectOntoPlane(Point3d p) {
        double s = dot(p) / (x * x + y * y + z * z);
        return new Point3d(p.x - s * x, p.y - s * y, p.z - s * z);
    }

    public boolean epsilonEquals(Plane3d o, double eps) {
        return Math.abs(x - o.x) <= eps && Math.abs(y - o.y) <= eps && Math.abs(z - o.z) <= eps && Math.abs(w - o.w) <= eps;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Plane3d)) return false;
        Plane3d p = (Plane3d) o;
        return x == p.x && y == p.y && z == p.z && w == p.w;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] { x + 0.0, y + 0.0, z + 0.0, w + 0.0 }); // + 0.0 turns -0.0 into 0.0, as == does
    }
}
