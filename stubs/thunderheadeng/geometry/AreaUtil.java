/* Stand-in for the maker's library class thunderheadeng.geometry.AreaUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/** Measures of 2D shapes. */
public final class AreaUtil {
    private AreaUtil() {
    }

    /**
     * Enclosed area of the shape (holes subtracted, as in java.awt.geom.Area outlines) after the transform (null for
     * none), curves flattened to this flatness (0 uses their end points only); 0 if not above tol.
     */
    public static double area(Shape shape, AffineTransform xform, double flatness, double tol) {
        PathIterator it = flatness > 0 ? shape.getPathIterator(xform, flatness) : shape.getPathIterator(xform);
        double[] c = new double[6];
        double sum = 0, sx = 0, sy = 0, px = 0, py = 0;
        for (; !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int last = type == PathIterator.SEG_CUBICTO ? 4 : type == PathIterator.SEG_QUADTO ? 2 : 0;
            if (type == PathIterator.SEG_MOVETO) {
                sx = px = c[0];
                sy = py = c[1];
            } else if (type == PathIterator.SEG_CLOSE) {
                sum += px * sy - sx * py;
                px = sx;
                py = sy;
            } else {
                sum += px * c[last + 1] - c[last] * py;
                px = c[last];
                py = c[last + 1];
            }
        }
        double a = Math.abs(sum) / 2;
        return a > tol ? a : 0;
    }
}
