package common.geom;

import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Point3d;

/** Intersection and hull helpers for shapes in the XY plane. */
public class Intersect {

    /** Convex hull in XY of the points (z kept from the points), counter-clockwise, without collinear points. */
    public static Point3d[] findConvexHull(Point3d[] points) {
        Point3d[] pts = points.clone();
        Arrays.sort(pts, Comparator.<Point3d>comparingDouble(p -> p.x).thenComparingDouble(p -> p.y));
        if (pts.length < 3) return pts;
        Point3d[] hull = new Point3d[2 * pts.length];
        int k = 0;
        // Andrew's monotone chain: lower hull, then upper hull
        for (int i = 0; i < pts.length; i++) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) k--;
            hull[k++] = pts[i];
        }
        for (int i = pts.length - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) k--;
            hull[k++] = pts[i];
        }
        return Arrays.copyOf(hull, k - 1);
    }

    private static double cross(Point3d o, Point3d a, Point3d b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }
}
