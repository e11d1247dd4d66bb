/* Stand-in for the maker's library class thunderheadeng.util.SystemProps (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** Preferences given as Java system properties (-Dkey=value). */
public final class SystemProps {
    private SystemProps() {
    }

    public static boolean isDefined(TypedProp<?> prop) {
        return System.getProperty(prop.key) != null;
    }

    /** The system property read in the preference's type, or its default. */
    public static <T> T get(TypedProp<T> prop) {
        String s = System.getProperty(prop.key);
        return s == null ? prop.defVal : prop.parse(s);
    }
}
