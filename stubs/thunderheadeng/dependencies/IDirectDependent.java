/* Stand-in for the maker's library interface thunderheadeng.dependencies.IDirectDependent (not available): only the members this project calls, written from their callers. */
package thunderheadeng.dependencies;

/** An object that names the objects it depends on and can swap one of them for a replacement (null when it is deleted). */
public interface IDirectDependent<D> {
    void takeDepSnapshot(DepList deps);

    void replaceDependency(D domain, Object old, Object replacement);
}
