/* Stand-in for the maker's library class thunderheadeng.geometry.Inter2D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/** 2D distance and angle tests in the XY plane. */
public final class Inter2D {
    private Inter2D() {
    }

    /** Squared distance from (px,py) to the infinite line through (lx,ly) along (dx,dy); to (lx,ly) if the direction is zero. */
    public static double distSqToNearestPtOnLine(double lx, double ly, double dx, double dy, double px, double py) {
        double vx = px - lx, vy = py - ly;
        double d2 = dx * dx + dy * dy;
        if (d2 == 0) return vx * vx + vy * vy;
        double c = vx * dy - vy * dx;
        return c * c / d2;
    }

    /** Angle (radians, in (-pi, pi]) in the XY plane about center, from the direction to ref to the direction to p (counter-clockwise positive). */
    public static double getAngle(Point3d center, Point3d ref, Point3d p) {
        double ax = ref.x - center.x, ay = ref.y - center.y, bx = p.x - center.x, by = p.y - center.y;
        return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
    }
}
