/* Stand-in for the maker's library class thunderheadeng.geometry.ShapeUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** Helpers between 2D shapes (java.awt.geom, y up) and 3D. */
public final class ShapeUtil {
    private ShapeUtil() {
    }

    /** Open circular arc about (cx,cy) from angle start to angle end (radians, counter-clockwise from +x), going counter-clockwise if ccw. */
    public static Arc2D.Double newCircularArc(double cx, double cy, double r, double start, double end, boolean ccw) {
        double sweep = ccw ? mod2pi(end - start) : -mod2pi(start - end);
        // Arc2D measures angles clockwise in y-up space, so negate them
        return new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, -Math.toDegrees(start), -Math.toDegrees(sweep), Arc2D.OPEN);
    }

    private static double mod2pi(double a) {
        double r = a % (2 * Math.PI);
        return r < 0 ? r + 2 * Math.PI : r;
    }

    /** x and y of p transformed by m (a world-to-local transform). */
    public static Point2d invXform2d(Matrix4d m, Point3d p) {
        Point3d q = new Point3d(p);
        m.transform(q);
        return new Point2d(q.x, q.y);
    }

    /** The closed polygon through the points. */
    public static Path2D.Double toPath(Point2d[] pts) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(pts[0].x, pts[0].y);
        for (int i = 1; i < pts.length; i++) path.lineTo(pts[i].x, pts[i].y);
        path.closePath();
        return path;
    }
}
