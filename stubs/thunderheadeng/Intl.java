/* Stand-in for the maker's library class thunderheadeng.Intl (not available): only the members this project calls, written from their callers. */
package thunderheadeng;

import thunderheadeng.util.IntlPackage;

/** Translations of the library's own texts. */
public class Intl {
    private static final IntlPackage s_bndl = new IntlPackage(Intl.class.getPackageName() + ".TeciIntl");

    public static String intl(String key) {
        return s_bndl.getText(key);
    }
}
