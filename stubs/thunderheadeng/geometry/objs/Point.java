/* Stand-in for the maker's library class thunderheadeng.geometry.objs.Point (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A single vertex. */
public class Point implements IGeom {
    private static final long serialVersionUID = 1L;

    public final Point3d loc;

    public Point(Point3d loc) {
        this.loc = new Point3d(loc);
    }

    @Override
    public int getNumPrims(int types) {
        return (types & VERTICES) != 0 ? 1 : 0;
    }

    @Override
    public Point transform(TransformInfo ti, int options) {
        return new Point(ti.transform(loc));
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        box.add(loc);
        return box;
    }
}
