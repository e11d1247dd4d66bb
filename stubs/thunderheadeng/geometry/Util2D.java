/* Stand-in for the maker's library class thunderheadeng.geometry.Util2D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;

/** 2D helpers. */
public final class Util2D {
    private Util2D() {
    }

    /** z of the cross product (ax,ay) x (bx,by): positive when b turns counter-clockwise from a. */
    public static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    public static double cross(Tuple2d a, Tuple2d b) {
        return a.x * b.y - a.y * b.x;
    }

    /** p with each coordinate rounded to the given number of decimal places. */
    public static Point2d round(Point2d p, int places) {
        double f = Math.pow(10, places);
        return new Point2d(Math.round(p.x * f) / f, Math.round(p.y * f) / f);
    }
}
