/* Stand-in for the maker's library interface thunderheadeng.geometry.search.ITest (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.search;

/** A search region: tells how a bounding volume lies relative to it. */
@FunctionalInterface
public interface ITest<T> {
    Containment test(T bounds);
}
