/* Stand-in for the maker's library class thunderheadeng.geometry.search.CollResult (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.search;

import java.util.Collection;
import java.util.function.Predicate;

/** Search result that collects the found objects of a class that pass a filter. */
public class CollResult<T> implements IResult<T> {
    private final Collection<? super T> d_coll;
    private final Class<T> d_cls;
    private final Predicate<? super T> d_filter;

    public CollResult(Collection<? super T> coll, Class<T> cls, Predicate<? super T> filter) {
        d_coll = coll;
        d_cls = cls;
        d_filter = filter;
    }

    @Override
    public void mark(T obj, Containment ctmt) {
        if (d_cls.isInstance(obj) && d_filter.test(obj)) d_coll.add(obj);
    }
}
