/* Stand-in for the maker's library class thunderheadeng.util.IntlPackage (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translated texts of one resource bundle; a missing bundle or key gives the key itself. */
public class IntlPackage {
    private final ResourceBundle d_bundle;

    public IntlPackage(String bundleName) {
        ResourceBundle b;
        try {
            b = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            b = null;
        }
        d_bundle = b;
    }

    public String getText(String key) {
        return d_bundle != null && d_bundle.containsKey(key) ? d_bundle.getString(key) : key;
    }
}
