package inferno.geom;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Distance and intersection tests of points, segments and agent body shapes (shapes are tested in x-y). */
public class Inter {

	public static double dist(Point3d p1, Point3d p2) {
		return p1.distance(p2);
	}

	public static Point3d add(Point3d p, Vector3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	/** nearest point to p on the segment a-b */
	public static Point3d nearPointOnLineSeg(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
		t = Math.max(0, Math.min(1, t));
		return new Point3d(a.x + dx * t, a.y + dy * t, a.z + dz * t);
	}

	/** rotates t in place about the vertical axis through pivot by angle radians (counterclockwise) */
	public static void rotateTuple2D(Tuple3d t, double angle, Point3d pivot) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double x = t.x - pivot.x, y = t.y - pivot.y;
		t.x = pivot.x + x * c - y * s;
		t.y = pivot.y + x * s + y * c;
	}

	/** whether two bodies overlap (in x-y, and in their vertical extents) */
	public static boolean shapesOverlap(IAgentBodyShape s1, IAgentBodyShape s2) {
		double z1 = s1.getLoc().z, z2 = s2.getLoc().z;
		if (z1 > z2 + s2.getHeight() || z2 > z1 + s1.getHeight())
			return false;
		return getOccGap(s1, s2) < 0;
	}

	/** clearance between two bodies in x-y (negative when they overlap) */
	public static double getOccGap(IAgentBodyShape s1, IAgentBodyShape s2) {
		return coreDist(s1, s2) - coreRadius(s1) - coreRadius(s2);
	}

	/** sideways distance one body's center must keep from the other's path of travel to pass it */
	public static double getDistToMoveFromPath(IAgentBodyShape s1, IAgentBodyShape s2) {
		return s1.getOccRadius() + s2.getOccRadius();
	}

	/** whether the segment a-b comes within tol of the polygon (x-y), inside included */
	public static boolean isectLineSegPoly(Point3d a, Point3d b, Point3d[] poly, double tol) {
		if (containsPoint2d(poly, a) || containsPoint2d(poly, b))
			return true;
		for (int m = 0; m < poly.length; m++) {
			Point3d c = poly[m], d = poly[(m + 1) % poly.length];
			if (segSegDist2d(a, b, c, d) <= tol)
				return true;
		}
		return false;
	}

	// a polygon body's core is the polygon itself, a cylinder's is its center point
	private static double coreRadius(IAgentBodyShape s) {
		return s instanceof PolygonShape ? 0 : s.getOccRadius();
	}

	private static double coreDist(IAgentBodyShape s1, IAgentBodyShape s2) {
		boolean poly1 = s1 instanceof PolygonShape, poly2 = s2 instanceof PolygonShape;
		if (!poly1 && !poly2) {
			Point3d p1 = s1.getLoc(), p2 = s2.getLoc();
			return Math.hypot(p1.x - p2.x, p1.y - p2.y);
		}
		if (!poly1)
			return pointPolyDist2d(s1.getLoc(), ((PolygonShape) s2).getPoints());
		if (!poly2)
			return pointPolyDist2d(s2.getLoc(), ((PolygonShape) s1).getPoints());
		Point3d[] pa = ((PolygonShape) s1).getPoints(), pb = ((PolygonShape) s2).getPoints();
		if (containsPoint2d(pa, pb[0]) || containsPoint2d(pb, pa[0]))
			return 0;
		double min = Double.POSITIVE_INFINITY;
		for (int m = 0; m < pa.length; m++) {
			for (int n = 0; n < pb.length; n++)
				min = Math.min(min, segSegDist2d(pa[m], pa[(m + 1) % pa.length], pb[n], pb[(n + 1) % pb.length]));
		}
		return min;
	}

	private static double pointPolyDist2d(Point3d p, Point3d[] poly) {
		if (containsPoint2d(poly, p))
			return 0;
		double min = Double.POSITIVE_INFINITY;
		for (int m = 0; m < poly.length; m++)
			min = Math.min(min, pointSegDist2d(p, poly[m], poly[(m + 1) % poly.length]));
		return min;
	}

	private static boolean containsPoint2d(Point3d[] poly, Point3d p) {
		boolean inside = false;
		for (int m = 0, n = poly.length - 1; m < poly.length; n = m++) {
			Point3d a = poly[m], b = poly[n];
			if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	private static double pointSegDist2d(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
		return Math.hypot(p.x - (a.x + dx * t), p.y - (a.y + dy * t));
	}

	private static double segSegDist2d(Point3d a, Point3d b, Point3d c, Point3d d) {
		double d1 = cross(a, b, c), d2 = cross(a, b, d), d3 = cross(c, d, a), d4 = cross(c, d, b);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
			return 0;
		return Math.min(Math.min(pointSegDist2d(a, c, d), pointSegDist2d(b, c, d)),
				Math.min(pointSegDist2d(c, a, b), pointSegDist2d(d, a, b)));
	}

	private static double cross(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}
}
