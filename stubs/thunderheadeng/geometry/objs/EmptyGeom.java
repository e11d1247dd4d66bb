/* Stand-in for the maker's library class thunderheadeng.geometry.objs.EmptyGeom (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** No geometry at all. */
public final class EmptyGeom implements IGeom {
    private static final long serialVersionUID = 1L;

    public static final EmptyGeom INSTANCE = new EmptyGeom();

    private EmptyGeom() {
    }

    @Override
    public int getNumPrims(int types) {
        return 0;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        return this;
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        return box;
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
