/* Stand-in for the maker's library interface thunderheadeng.geometry.objs.elem.IElemSource (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;

/** Values attached to the primitives of a geometry, one per primitive in primitive order. */
public interface IElemSource<T> extends Serializable {
    Iterator<T> getPerPrimIterator();
}
