/* Stand-in for the maker's library interface thunderheadeng.util.IFilteredCollection (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Set;

/** The members of a collection that passed a filter, in the collection's order (see theUtil.filter). */
public interface IFilteredCollection<T> extends Set<T> {
}
