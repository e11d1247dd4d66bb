/* Stand-in for the maker's library class thunderheadeng.geometry.LineSeg3D (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A line segment between two points, parameterised from p1 (t=0) to p2 (t=1). */
public class LineSeg3D implements IParametric3D, Serializable {
    private static final long serialVersionUID = 1L;

    private final Point3d d_p1, d_p2;

    public LineSeg3D(Point3d p1, Point3d p2) {
        d_p1 = p1;
        d_p2 = p2;
    }

    public Point3d getP1() { return d_p1; }
    public Point3d getP2() { return d_p2; }

    /** p2 - p1 (the same everywhere). */
    @Override
    public Vector3d getTangent(double t) {
        return Util3D.vector(d_p1, d_p2);
    }

    @Override
    public double length() {
        return d_p1.distance(d_p2);
    }
}
