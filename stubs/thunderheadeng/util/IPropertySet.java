/* Stand-in for the maker's library interface thunderheadeng.util.IPropertySet (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Storage of typed properties; a property not set has its default value. */
public interface IPropertySet {
    /** Returned by getters for properties an object does not support. */
    Object NOT_SUPPORTED = new Object();

    /** A property: a key (equal keys mean the same property, also after deserialization) and a default value. */
    class Prop<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal) {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Prop && Objects.equals(key, ((Prop<?>) o).key);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(key);
        }

        @Override
        public String toString() {
            return String.valueOf(key);
        }
    }

    <T> void set(Prop<T> prop, T val);

    <T> boolean isDefined(Prop<T> prop);

    <T> void remove(Prop<T> prop);

    <T> T get(Prop<T> prop);

    /** The values of the public static Prop fields declared by the class, in declaration order. */
    static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> cls) {
        List<Prop<?>> out = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && Modifier.isStatic(m) && Prop.class.isAssignableFrom(f.getType())) {
                try {
                    out.add((Prop<?>) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }
}
