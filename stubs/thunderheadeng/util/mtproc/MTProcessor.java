/* Stand-in for the maker's library class thunderheadeng.util.mtproc.MTProcessor (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.mtproc;

/** Names shared by the multi-threaded processors. */
public final class MTProcessor {
    private MTProcessor() {
    }

    /** How items are shared out: STATIC gives each thread a fixed slice, DYNAMIC lets threads take the next item. */
    public enum Schedule {
        STATIC, DYNAMIC
    }

    /** Work done on one item by thread threadNum; ix is the item's index in the list. */
    public interface IProc<T> {
        void process(T item, int threadNum, int ix);
    }
}
