/* Stand-in for the maker's library interface thunderheadeng.util.IEventObserver (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** Told of the changes made to the data since its last update. */
public interface IEventObserver {
    void update(Events events);
}
