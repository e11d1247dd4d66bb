/* Stand-in for the maker's library class thunderheadeng.util.PropertySet (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Objects;

/** Property values kept by property key; a property not set has its default value. */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Object> d_values = new LinkedHashMap<>();

    @Override
    public <T> void set(Prop<T> prop, T val) {
        d_values.put(prop.key, val);
    }

    /** Sets the value, or removes it when it equals the default. */
    public <T> void setIfNotDefault(Prop<T> prop, T val) {
        if (Objects.equals(prop.defVal, val))
            d_values.remove(prop.key);
        else
            d_values.put(prop.key, val);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_values.containsKey(prop.key);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_values.remove(prop.key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop) {
        return d_values.containsKey(prop.key) ? (T) d_values.get(prop.key) : prop.defVal;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PropertySet clone() {
        try {
            PropertySet c = (PropertySet) super.clone();
            c.d_values = (LinkedHashMap<Object, Object>) d_values.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
