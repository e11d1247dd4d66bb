/* Stand-in for the maker's library class thunderheadeng.util.theObservable (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** An Observable whose subclasses notify observers only if they marked a change. */
@SuppressWarnings("deprecation")
public class theObservable extends java.util.Observable {
    /** Notifies the observers with arg if setChanged was called since the last notification. */
    public void tryFireNotification(Object arg) {
        notifyObservers(arg);
    }
}
