package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Plane n.p + d = 0 through three points. */
public class Plane3d implements Serializable {

	static final long serialVersionUID = 1L;

	public final Vector3d n;
	public final double d;

	public Plane3d(Point3d a, Point3d b, Point3d c) {
		n = Util.triNormal(a, b, c);
		d = -(n.x * a.x + n.y * a.y + n.z * a.z);
	}

	/** height of the plane above (x, y); NaN for a vertical plane */
	public double getZ(double x, double y) {
		return Math.abs(n.z) < 1e-12 ? Double.NaN : -(n.x * x + n.y * y + d) / n.z;
	}

	/** projects p vertically onto the plane (perpendicularly when the plane is vertical) */
	public Point3d project(Point3d p) {
		double z = getZ(p.x, p.y);
		if (!Double.isNaN(z))
			return new Point3d(p.x, p.y, z);
		double dist = n.x * p.x + n.y * p.y + n.z * p.z + d;
		return new Point3d(p.x - n.x * dist, p.y - n.y * dist, p.z - n.z * dist);
	}
}
