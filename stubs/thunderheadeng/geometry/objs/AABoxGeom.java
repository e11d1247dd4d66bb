/* Stand-in for the maker's library class thunderheadeng.geometry.objs.AABoxGeom (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** An axis-aligned box solid: its six faces facing out. */
public class AABoxGeom implements IGeom {
    private static final long serialVersionUID = 1L;

    public final AABox box;
    private final ExtrudedPoly d_solid;

    public AABoxGeom(AABox box) {
        this.box = new AABox(box);
        double z = box.getMinZ();
        Point3d[] base = { new Point3d(box.getMinX(), box.getMinY(), z), new Point3d(box.getMaxX(), box.getMinY(), z),
            new Point3d(box.getMaxX(), box.getMaxY(), z), new Point3d(box.getMinX(), box.getMaxY(), z) };
        d_solid = new ExtrudedPoly(PolyUtil.newPoly(base), new Vector3d(0, 0, box.getMaxZ() - z));
    }

    @Override
    public List<? extends IGeom> getParts() {
        return d_solid.getParts();
    }

    @Override
    public int getNumPrims(int types) {
        return d_solid.getNumPrims(types);
    }

    /** The moved box (no longer axis-aligned in general, so an extruded polygon). */
    @Override
    public IGeom transform(TransformInfo ti, int options) {
        return d_solid.transform(ti, options);
    }

    @Override
    public AABox getBoundingBox(AABox b) {
        b.add(box);
        return b;
    }
}
