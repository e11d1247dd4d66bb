/* Stand-in for the maker's library interface thunderheadeng.geometry.search.IResult (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.search;

/** Receives each object a search finds, with how its bounds lie relative to the region. */
@FunctionalInterface
public interface IResult<T> {
    void mark(T obj, Containment ctmt);
}
