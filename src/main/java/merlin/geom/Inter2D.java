package merlin.geom;

import javax.vecmath.Point3d;

/** Plane (x, y) geometry of model points. */
public class Inter2D {
	/** The counter-clockwise angle in radians, in [0, 2pi), from the direction center-&gt;from to the direction center-&gt;to. */
	public static double getAngle(Point3d center, Point3d from, Point3d to) {
		double a = Math.atan2(to.y - center.y, to.x - center.x) - Math.atan2(from.y - center.y, from.x - center.x);
		return a < 0 ? a + 2 * Math.PI : a;
	}
}
