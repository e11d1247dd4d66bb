/* Stand-in for the maker's library class thunderheadeng.geometry.objs.Triangle (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Triangle extends APoly {
    private static final long serialVersionUID = 1L;

    public Triangle(Point3d p1, Point3d p2, Point3d p3) {
        super(new Point3d[][] { { p1, p2, p3 } });
    }

    /** Corner m (0 to 2). */
    public Point3d getPoint(int m) {
        return getPoint(0, m);
    }

    @Override
    public Triangle transform(TransformInfo ti, int options) {
        return new Triangle(ti.transform(d_loops[0][0]), ti.transform(d_loops[0][1]), ti.transform(d_loops[0][2]));
    }
}
