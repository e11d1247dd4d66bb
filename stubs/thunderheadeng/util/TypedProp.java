/* Stand-in for the maker's library class thunderheadeng.util.TypedProp (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

/** A preference: a key, a value type and a default value. */
public class TypedProp<T> {
    public final String key;
    public final Class<T> type;
    public final T defVal;

    @SuppressWarnings("unchecked")
    public TypedProp(String key, T defVal) {
        this.key = key;
        this.type = (Class<T>) defVal.getClass();
        this.defVal = defVal;
    }

    /** A preference without default (null). */
    public TypedProp(String key, Class<T> type) {
        this.key = key;
        this.type = type;
        this.defVal = null;
    }

    /** The value written as text read back in the type of this preference. */
    public T parse(String s) {
        Object v;
        if (type == Boolean.class)
            v = Boolean.valueOf(s.trim());
        else if (type == Integer.class)
            v = Integer.valueOf(s.trim());
        else if (type == Long.class)
            v = Long.valueOf(s.trim());
        else if (type == Double.class)
            v = theUtil.parseDoubleRobust(s);
        else if (type == Float.class)
            v = (float) theUtil.parseDoubleRobust(s);
        else
            v = s;
        return type.cast(v);
    }
}
