/* Stand-in for the maker's library class thunderheadeng.util.TeciProps (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.Properties;

/** Application preferences: typed values kept as text (load and store as java.util.Properties). */
public class TeciProps extends Properties {
    private static final long serialVersionUID = 1L;

    /** The stored value, or the preference's default. */
    public <T> T get(TypedProp<T> prop) {
        String s = getProperty(prop.key);
        return s == null ? prop.defVal : prop.parse(s);
    }

    public <T> void set(TypedProp<T> prop, T val) {
        if (val == null)
            remove(prop.key);
        else
            setProperty(prop.key, val.toString());
    }

    public double getDouble(TypedProp<Double> prop) {
        return get(prop);
    }

    public float getFloat(TypedProp<Float> prop) {
        return get(prop);
    }

    public String getString(TypedProp<String> prop) {
        return get(prop);
    }

    public int getInt(TypedProp<Integer> prop) {
        return get(prop);
    }

    public boolean getBoolean(TypedProp<Boolean> prop) {
        return get(prop);
    }

    public long getLong(TypedProp<Long> prop) {
        return get(prop);
    }
}
