/* Stand-in for the maker's library class thunderheadeng.util.Warning (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** A warning for the user: a short title and the details. */
public class Warning {
    public final String title;
    public final String message;

    public Warning(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String toString() {
        return title + " " + message;
    }
}
