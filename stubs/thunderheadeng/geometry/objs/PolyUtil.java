/* Stand-in for the maker's library class thunderheadeng.geometry.objs.PolyUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public class PolyUtil {
    /** A planar polygon through the given loops (the first is the outer boundary, the others holes). */
    public static IPolygon newPoly(Point3d[]... loops) {
        return new Polygon(loops);
    }

    /** The points of one loop, the first repeated at the end if <i>closed</i>. */
    public static Point3d[] getLoop(IPolygon poly, int loop, boolean closed) {
        int n = poly.getNumPoints(loop);
        Point3d[] pts = new Point3d[closed ? n + 1 : n];
        for (int m = 0; m < pts.length; m++)
            pts[m] = poly.getPoint(loop, m % n);
        return pts;
    }
}
