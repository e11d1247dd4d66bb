package merlin;

import thunderheadeng.util.IntlPackage;

/** Translated user-visible texts of merlin and inferno; a missing bundle or key gives the key itself. */
public class Intl {

    private static IntlPackage localBndl = new IntlPackage(Intl.class.getPackageName() + ".MerlinIntl");

    public static void init(IntlPackage localBndl) {
        Intl.localBndl = localBndl;
    }

    public static String intl(String key) { return localBndl.getText(key); }

}
