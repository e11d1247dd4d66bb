/* Stand-in for the maker's library class thunderheadeng.geometry.Inter3D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** 3D intersection and nearest-point tests. */
public final class Inter3D {
    private Inter3D() {
    }

    /** Whether two segments meet (their nearest points are within the tolerance) or not. */
    public enum LinesegClassify {
        INTERSECT, NO_INTERSECT
    }

    /** Parameter t of the point p + t*dir on the plane; NaN if the line is parallel to the plane (within tol). */
    public static double linePlaneIntersectionT(Point3d p, Vector3d dir, Plane3d plane, double tol) {
        double nd = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
        double nlen = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        if (Math.abs(nd) <= tol * nlen * dir.length()) return Double.NaN;
        return -plane.dot(p) / nd;
    }

    /** Where the line through p along dir meets the plane; null if it is parallel to it. */
    public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
        double t = linePlaneIntersectionT(p, dir, plane, tol);
        return Double.isNaN(t) ? null : Util3D.linePoint(p, dir, t);
    }

    /** Where the ray from p along dir meets the plane; null if it is parallel to it or the plane is behind p. */
    public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol) {
        double t = linePlaneIntersectionT(p, dir, plane, tol);
        if (Double.isNaN(t) || t * dir.length() < -tol) return null;
        return Util3D.linePoint(p, dir, Math.max(t, 0));
    }

    /** Whether p lies in the planar polygon (boundary included, within tol). */
    public static boolean pointInPoly(double tol, Point3d p, Point3d[] poly) {
        Vector3d n = Util3D.newellNormal(Arrays.asList(poly));
        if (Util3D.safeNormalize(n, 0) == 0) return false;
        if (Math.abs(n.dot(new Vector3d(p.x - poly[0].x, p.y - poly[0].y, p.z - poly[0].z))) > tol) return false;
        // project onto the coordinate plane most facing the polygon
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        int ix = ax >= ay && ax >= az ? 1 : 0, iy = ax >= ay && ax >= az ? 2 : ay >= az ? 2 : 1;
        double px = get(p, ix), py = get(p, iy);
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            double xi = get(poly[i], ix), yi = get(poly[i], iy), xj = get(poly[j], ix), yj = get(poly[j], iy);
            if (distSqToSeg2d(xi, yi, xj, yj, px, py) <= tol * tol) return true;
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private static double get(Point3d p, int ix) {
        return ix == 0 ? p.x : ix == 1 ? p.y : p.z;
    }

    private static double distSqToSeg2d(double x1, double y1, double x2, double y2, double px, double py) {
        double dx = x2 - x1, dy = y2 - y1, len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
        double ex = x1 + t * dx - px, ey = y1 + t * dy - py;
        return ex * ex + ey * ey;
    }

    /** Parameter (0 to 1) of the point of segment p1-p2 nearest p; 0 for a zero-length segment. */
    public static double nearestTOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
        return Util3D.tOnLineSeg(p1, p2, p);
    }

    /** The point of segment p1-p2 nearest p. */
    public static Point3d nearestPointOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
        return Util3D.linesegPoint(p1, p2, nearestTOnLineSeg(p1, p2, p));
    }

    /** Squared distance from p to segment p1-p2. */
    public static double distSqToNearestPtOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
        return p.distanceSquared(nearestPointOnLineSeg(p1, p2, p));
    }

    /**
     * Nearest points of segments a1-a2 and b1-b2: st[0] gets the parameter on the first, st[1] on the second.
     * INTERSECT if those points are within tol of each other.
     */
    public static LinesegClassify getNearestTLinesegLineSeg(Point3d a1, Point3d a2, Point3d b1, Point3d b2, double tol, double[] st) {
        return getNearestTLinesegLineSeg(a1.x, a1.y, a1.z, a2.x, a2.y, a2.z, b1.x, b1.y, b1.z, b2.x, b2.y, b2.z, tol, st);
    }

    /** As the Point3d form, with the points given by coordinates. */
    public static LinesegClassify getNearestTLinesegLineSeg(double a1x, double a1y, double a1z, double a2x, double a2y, double a2z,
        double b1x, double b1y, double b1z, double b2x, double b2y, double b2z, double tol, double[] st) {
        double d1x = a2x - a1x, d1y = a2y - a1y, d1z = a2z - a1z;
        double d2x = b2x - b1x, d2y = b2y - b1y, d2z = b2z - b1z;
        double rx = a1x - b1x, ry = a1y - b1y, rz = a1z - b1z;
        double a = d1x * d1x + d1y * d1y + d1z * d1z, e = d2x * d2x + d2y * d2y + d2z * d2z;
        double f = d2x * rx + d2y * ry + d2z * rz;
        double s, t;
        if (a == 0 && e == 0) {
            s = t = 0;
        } else if (a == 0) {
            s = 0;
            t = clamp(f / e);
        } else {
            double c = d1x * rx + d1y * ry + d1z * rz;
            if (e == 0) {
                t = 0;
                s = clamp(-c / a);
            } else {
                double b = d1x * d2x + d1y * d2y + d1z * d2z, denom = a * e - b * b;
                s = denom > 1e-15 * a * e ? clamp((b * f - c * e) / denom) : 0;
                t = (b * s + f) / e;
                if (t < 0) {
                    t = 0;
                    s = clamp(-c / a);
                } else if (t > 1) {
                    t = 1;
                    s = clamp((b - c) / a);
                }
            }
        }
        st[0] = s;
        st[1] = t;
        double dx = a1x + s * d1x - (b1x + t * d2x), dy = a1y + s * d1y - (b1y + t * d2y), dz = a1z + s * d1z - (b1z + t * d2z);
        return dx * dx + dy * dy + dz * dz <= tol * tol ? LinesegClassify.INTERSECT : LinesegClassify.NO_INTERSECT;
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
