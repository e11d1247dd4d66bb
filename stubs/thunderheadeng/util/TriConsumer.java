/* Stand-in for the maker's library interface thunderheadeng.util.TriConsumer (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
