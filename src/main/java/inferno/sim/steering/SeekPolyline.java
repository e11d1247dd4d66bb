package inferno.sim.steering;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** A seek curve through a list of points, parametrized by t in [0,1] over its length. */
public class SeekPolyline implements IParametric3D, Serializable {
    private static final long serialVersionUID = 1L;
    private final Point3d[] d_pts;
    private final double d_length;

    public SeekPolyline(List<Point3d> pts) {
        d_pts = pts.toArray(new Point3d[0]);
        double len = 0;
        for (int i = 1; i < d_pts.length; i++)
            len += d_pts[i - 1].distance(d_pts[i]);
        d_length = len;
    }

    @Override
    public double length() {
        return d_length;
    }

    /** Unit direction of the curve at t (zero vector for a degenerate curve). */
    @Override
    public Vector3d getTangent(double t) {
        double at = t * d_length, acc = 0;
        for (int i = 1; i < d_pts.length; i++) {
            double seg = d_pts[i - 1].distance(d_pts[i]);
            if (seg > 0 && (acc + seg >= at || i == d_pts.length - 1)) {
                Vector3d v = new Vector3d(d_pts[i]);
                v.sub(d_pts[i - 1]);
                v.scale(1 / seg);
                return v;
            }
            acc += seg;
        }
        return new Vector3d();
    }
}
