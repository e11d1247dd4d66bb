package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Small geometry helpers of the simulator. */
public class Util {

	/** slope (rise over run) of a surface with the given normal; infinite for a vertical surface */
	public static double getSlope(Vector3d normal) {
		double run = Math.abs(normal.z);
		double rise = Math.sqrt(normal.x * normal.x + normal.y * normal.y);
		return run == 0 ? Double.POSITIVE_INFINITY : rise / run;
	}

	public static double triArea(Point3d a, Point3d b, Point3d c) {
		return 0.5 * cross(a, b, c).length();
	}

	public static Point3d triCenter(Point3d a, Point3d b, Point3d c) {
		return new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
	}

	/** unit normal of the triangle a, b, c (counterclockwise seen from the normal's side) */
	public static Vector3d triNormal(Point3d a, Point3d b, Point3d c) {
		Vector3d n = cross(a, b, c);
		double len = n.length();
		if (len > 0)
			n.scale(1 / len);
		return n;
	}

	private static Vector3d cross(Point3d a, Point3d b, Point3d c) {
		Vector3d ab = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d ac = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
		Vector3d n = new Vector3d();
		n.cross(ab, ac);
		return n;
	}

	/** unsigned angle between the x-y projections of two vectors, in [0, pi] */
	public static double angle2d(Vector3d v1, Vector3d v2) {
		return Math.abs(Math.atan2(v1.x * v2.y - v1.y * v2.x, v1.x * v2.x + v1.y * v2.y));
	}

	public static double distSquared2d(Point3d p1, Point3d p2) {
		double dx = p1.x - p2.x, dy = p1.y - p2.y;
		return dx * dx + dy * dy;
	}

	public static double dot2d(Tuple3d v1, Tuple3d v2) {
		return v1.x * v2.x + v1.y * v2.y;
	}

	public static double length2d(Tuple3d v) {
		return Math.sqrt(v.x * v.x + v.y * v.y);
	}

	/** v with its z changed so that it lies along the plane (x-y kept); v itself for a vertical plane */
	public static Vector3d projectAlongZ(Plane3d plane, Vector3d v) {
		Vector3d n = plane.n;
		if (Math.abs(n.z) < 1e-12)
			return new Vector3d(v);
		return new Vector3d(v.x, v.y, -(n.x * v.x + n.y * v.y) / n.z);
	}

	/** the x-y vector from a to b */
	public static Vector3d vector2d(Point3d a, Point3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, 0);
	}

	/** normalizes v in place if longer than eps and returns its former length, else leaves it and returns 0 */
	public static double safeNormalize(Vector3d v, double eps) {
		double len = v.length();
		if (len <= eps)
			return 0;
		v.scale(1 / len);
		return len;
	}

	/**
	 * Unit normal of a wall pointing toward p (away from the nearest point of the wall, so it is radial near a
	 * corner), with that nearest point. For p on the wall line, the normal points to the side the filter accepts.
	 */
	public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge wall, Predicate<PathChange> filter, Point3d p) {
		Point3d a = wall.p1(), b = wall.p2();
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
		Point3d near = new Point3d(a.x + dx * t, a.y + dy * t, a.z + (b.z - a.z) * t);
		Vector3d norm = new Vector3d(p.x - near.x, p.y - near.y, 0);
		if (safeNormalize(norm, 1e-9) == 0) {
			// on the wall: normal of the side whose tri is accepted (t1 lies left of p1->p2)
			boolean left = wall.t1 != null && filter.test(new PathChange(wall.t1, wall));
			norm.set(left ? -dy : dy, left ? dx : -dx, 0);
			safeNormalize(norm, 0);
		}
		return new Pair<>(norm, near);
	}
}
