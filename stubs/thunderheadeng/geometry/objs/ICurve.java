/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.ICurve (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A curve: one edge primitive. */
public interface ICurve extends IGeom {
    /** Points along the curve, no farther than tol from it between them. */
    Point3d[] getPoints(double tol);

    @Override
    default int getNumPrims(int types) {
        return (types & EDGES) != 0 ? 1 : 0;
    }
}
