/* Part of the stand-in for the maker's library package thunderheadeng.geometry.objs (not available): the group GeomUtil.group makes. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Several geometries whose primitives follow each other in order. */
class GeomGroup implements IGeom {
    private static final long serialVersionUID = 1L;

    private final List<IGeom> d_parts;

    GeomGroup(List<IGeom> parts) {
        d_parts = parts;
    }

    @Override
    public List<? extends IGeom> getParts() {
        return d_parts;
    }

    @Override
    public int getNumPrims(int types) {
        int n = 0;
        for (IGeom g : d_parts)
            n += g.getNumPrims(types);
        return n;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        List<IGeom> parts = new ArrayList<>(d_parts.size());
        for (IGeom g : d_parts)
            parts.add(g.transform(ti, options));
        return new GeomGroup(parts);
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        for (IGeom g : d_parts)
            g.getBoundingBox(box);
        return box;
    }
}
