/* Stand-in for the maker's library class thunderheadeng.scene3d.Rectifier (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d;

import javax.vecmath.Point3d;

/** Orders two corners of a box: afterwards min holds the smallest coordinates and max the largest. */
public class Rectifier {
    public static void rectify(Point3d min, Point3d max) {
        double t;
        if (min.x > max.x) { t = min.x; min.x = max.x; max.x = t; }
        if (min.y > max.y) { t = min.y; min.y = max.y; max.y = t; }
        if (min.z > max.z) { t = min.z; min.z = max.z; max.z = t; }
    }
}
