/* Stand-in for the maker's library class thunderheadeng.scene3d.picking.DefaultFilter (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

/** Accepts hits on objects of a type (any type if none given) and of a primitive kind (any if none given). */
public class DefaultFilter implements IIsectFilter {
    private final Class<?> d_type;
    private final GeomType d_geomType;

    public DefaultFilter() {
        this(null, null);
    }

    public DefaultFilter(Class<?> type) {
        this(type, null);
    }

    public DefaultFilter(Class<?> type, GeomType geomType) {
        d_type = type;
        d_geomType = geomType;
    }

    @Override
    public boolean accept(IsectInfo isect) {
        return isect.obj != null && acceptPickObjType(isect.obj.getClass()) && acceptPickObject(isect.obj)
            && (d_geomType == null || isect.searchType == d_geomType);
    }

    /** Whether objects of this class may be picked. */
    public boolean acceptPickObjType(Class<?> type) {
        return d_type == null || d_type.isAssignableFrom(type);
    }

    /** Whether this object (of an accepted class) may be picked. */
    public boolean acceptPickObject(Object obj) {
        return true;
    }
}
