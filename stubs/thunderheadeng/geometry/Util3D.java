/* Stand-in for the maker's library class thunderheadeng.geometry.Util3D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3D point and vector helpers; all return new objects unless they say otherwise. */
public final class Util3D implements GeomConstants {
    private Util3D() {
    }

    /** The vector from p1 to p2. */
    public static Vector3d vector(Point3d p1, Point3d p2) {
        return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }

    /** The unit vector from p1 to p2 (zero if they are equal). */
    public static Vector3d vectorN(Point3d p1, Point3d p2) {
        Vector3d v = vector(p1, p2);
        safeNormalize(v, 0);
        return v;
    }

    public static Point3d add(Point3d p, Tuple3d v) {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }

    public static Point3d sub(Point3d p, Tuple3d v) {
        return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
    }

    public static Vector3d scale(Vector3d v, double s) {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }

    public static Vector3d negate(Vector3d v) {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    public static Vector3d cross(Vector3d a, Vector3d b) {
        Vector3d c = new Vector3d();
        c.cross(a, b);
        return c;
    }

    /** The unit vector along v (zero if v is zero). */
    public static Vector3d normalize(Vector3d v) {
        Vector3d n = new Vector3d(v);
        safeNormalize(n, 0);
        return n;
    }

    /** Normalizes v in place and returns its former length; if that length is not above tol, leaves v and returns 0. */
    public static double safeNormalize(Vector3d v, double tol) {
        double len = v.length();
        if (len <= tol) return 0;
        v.scale(1 / len);
        return len;
    }

    /** Signed angle (radians, in (-pi, pi]) turning from a to b about axis (right hand), both seen along the axis. */
    public static double angle(Vector3d a, Vector3d b, Vector3d axis) {
        Vector3d n = normalize(axis);
        Vector3d pa = new Vector3d(a), pb = new Vector3d(b);
        pa.scaleAdd(-a.dot(n), n, pa);
        pb.scaleAdd(-b.dot(n), n, pb);
        Vector3d c = cross(pa, pb);
        return Math.atan2(c.dot(n), pa.dot(pb));
    }

    /** v rotated by angle (radians) about axis (right hand, Rodrigues' formula). */
    public static Vector3d rotate(Vector3d v, Vector3d axis, double angle) {
        Vector3d k = normalize(axis);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        Vector3d kxv = cross(k, v);
        double kv = k.dot(v) * (1 - cos);
        return new Vector3d(v.x * cos + kxv.x * sin + k.x * kv, v.y * cos + kxv.y * sin + k.y * kv,
            v.z * cos + kxv.z * sin + k.z * kv);
    }

    /** p with each coordinate rounded to the given number of decimal places. */
    public static Point3d round(Point3d p, int places) {
        double f = Math.pow(10, places);
        return new Point3d(Math.round(p.x * f) / f, Math.round(p.y * f) / f, Math.round(p.z * f) / f);
    }

    /** Swaps coordinates between min and max in place so that min holds the smaller of each. */
    public static void rectify(Point3d min, Point3d max) {
        double t;
        if (min.x > max.x) { t = min.x; min.x = max.x; max.x = t; }
        if (min.y > max.y) { t = min.y; min.y = max.y; max.y = t; }
        if (min.z > max.z) { t = min.z; min.z = max.z; max.z = t; }
    }

    /** p + t*dir. */
    public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
        return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
    }

    /** The point at parameter t on the segment p1-p2 (t=0 at p1, t=1 at p2). */
    public static Point3d linesegPoint(Point3d p1, Point3d p2, double t) {
        return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
    }

    /** The parameter (0 to 1) of the point of segment p1-p2 nearest p; 0 for a zero-length segment. */
    public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
        double dx = p2.x - p1.x, dy = p2.y - p1.y, dz = p2.z - p1.z;
        double len2 = dx * dx + dy * dy + dz * dz;
        if (len2 == 0) return 0;
        double t = ((p.x - p1.x) * dx + (p.y - p1.y) * dy + (p.z - p1.z) * dz) / len2;
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }

    /** Area of a simple planar polygon in 3D (any orientation). */
    public static double simplePolygonArea(List<Point3d> poly) {
        return newellNormal(poly).length() / 2;
    }

    /** The plane of a simple planar polygon, its normal by the right hand rule on the vertex order. */
    public static Plane3d simplePolygonPlane(List<Point3d> poly, boolean normalize) {
        return simplePolygonPlane(poly, normalize, 1e-9);
    }

    /**
     * The plane of a simple planar polygon through its vertex centroid, its normal by the right hand rule on the vertex
     * order (unit length if normalize); null if the polygon has no area above tol.
     */
    public static Plane3d simplePolygonPlane(List<Point3d> poly, boolean normalize, double tol) {
        Vector3d n = newellNormal(poly);
        double len = n.length();
        if (len / 2 <= tol) return null;
        if (normalize) n.scale(1 / len);
        Point3d c = new Point3d();
        for (Point3d p : poly) c.add(p);
        c.scale(1.0 / poly.size());
        return new Plane3d(n, c);
    }

    /** Newell's normal: twice the polygon's vector area. */
    static Vector3d newellNormal(List<Point3d> poly) {
        Vector3d n = new Vector3d();
        for (int i = 0, m = poly.size(); i < m; i++) {
            Point3d a = poly.get(i), b = poly.get((i + 1) % m);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }
}
