/* Stand-in for the maker's library class thunderheadeng.delaunay.Mesh (not available): only the members this project calls, written from their callers. */
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;

/** A 2D point set and the convex hull that bounds its triangulation. */
public class Mesh {
    private final List<Point2d> d_points = new ArrayList<>();
    private final Set<Point2d> d_pointSet = new HashSet<>();
    private List<Point2d> d_hull = new ArrayList<>();

    public Mesh() {
    }

    /** Adds a point; throws if the same point was already added. */
    public void addPoint(double x, double y) {
        Point2d p = new Point2d(x, y);
        if (!d_pointSet.add(p)) throw new IllegalArgumentException("Duplicate point " + p);
        d_points.add(p);
    }

    /** Computes the convex hull of the points (options are not used); false if there are no points. */
    public boolean triangulateConvexHull(int options) {
        if (d_points.isEmpty()) return false;
        Point2d[] pts = d_points.toArray(new Point2d[0]);
        Arrays.sort(pts, Comparator.<Point2d>comparingDouble(p -> p.x).thenComparingDouble(p -> p.y));
        Point2d[] hull = new Point2d[2 * pts.length + 1];
        int k = 0;
        // Andrew's monotone chain: lower hull, then upper hull
        for (Point2d p : pts) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) k--;
            hull[k++] = p;
        }
        for (int i = pts.length - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) k--;
            hull[k++] = pts[i];
        }
        d_hull = new ArrayList<>(Arrays.asList(hull).subList(0, pts.length == 1 ? 1 : k - 1));
        return true;
    }

    private static double cross(Point2d o, Point2d a, Point2d b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /** The hull vertices counter-clockwise, as of the last triangulation. */
    public List<Point2d> getConvexHull() {
        return d_hull;
    }
}
