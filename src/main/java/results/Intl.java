/*
 * Looks up localized text for the results package in a bundle named after the package; init can
 * replace that bundle.
 */
package results;

import thunderheadeng.util.IntlPackage;

public class Intl {

    private static IntlPackage localBndl = new IntlPackage(Intl.class.getPackageName()+".ResultsIntl");
    
    public static void init(IntlPackage localBndl) {
        Intl.localBndl = localBndl;
    }
    
    public static String intl(String key) { return localBndl.getText(key); }
    
}
