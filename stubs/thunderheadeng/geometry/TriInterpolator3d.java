/* Stand-in for the maker's library class thunderheadeng.geometry.TriInterpolator3d (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Linear interpolation of vertex values over a triangle by barycentric coordinates (points are projected onto its plane). */
public class TriInterpolator3d implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Point3d[] d_p;
    private final double d_d00, d_d01, d_d11, d_denom;

    public TriInterpolator3d(Point3d p0, Point3d p1, Point3d p2) {
        d_p = new Point3d[] { new Point3d(p0), new Point3d(p1), new Point3d(p2) };
        d_d00 = dot(p0, p1, p0, p1);
        d_d01 = dot(p0, p1, p0, p2);
        d_d11 = dot(p0, p2, p0, p2);
        d_denom = d_d00 * d_d11 - d_d01 * d_d01;
    }

    private static double dot(Point3d a1, Point3d a2, Point3d b1, Point3d b2) {
        return (a2.x - a1.x) * (b2.x - b1.x) + (a2.y - a1.y) * (b2.y - b1.y) + (a2.z - a1.z) * (b2.z - b1.z);
    }

    /** Barycentric weights of p for the three vertices (they sum to 1). */
    public double[] getParams(Point3d p) {
        if (Math.abs(d_denom) <= 1e-12 * (d_d00 * d_d11 + 1e-300)) {
            // degenerate triangle: interpolate along its longest edge
            int i = 0, j = 1;
            double best = -1;
            for (int a = 0; a < 3; a++) {
                int b = (a + 1) % 3;
                double len = d_p[a].distanceSquared(d_p[b]);
                if (len > best) { best = len; i = a; j = b; }
            }
            double t = Util3D.tOnLineSeg(d_p[i], d_p[j], p);
            double[] w = new double[3];
            w[i] = 1 - t;
            w[j] = t;
            return w;
        }
        double d20 = dot(d_p[0], p, d_p[0], d_p[1]), d21 = dot(d_p[0], p, d_p[0], d_p[2]);
        double v = (d_d11 * d20 - d_d01 * d21) / d_denom, w = (d_d00 * d21 - d_d01 * d20) / d_denom;
        return new double[] { 1 - v - w, v, w };
    }

    public double interpolate(double[] params, double v0, double v1, double v2) {
        return params[0] * v0 + params[1] * v1 + params[2] * v2;
    }

    public double interpolate(Point3d p, double v0, double v1, double v2) {
        return interpolate(getParams(p), v0, v1, v2);
    }
}
