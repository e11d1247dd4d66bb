/* Stand-in for the maker's library enum thunderheadeng.dependencies.DLink (not available): only the members this project calls, written from their callers. */
package thunderheadeng.dependencies;

/** How strongly a dependent needs an object: a WEAK link is dropped when the object goes, a REQUIRED one takes the dependent with it. */
public enum DLink {
    WEAK, REQUIRED
}
