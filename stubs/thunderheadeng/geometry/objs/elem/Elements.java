/* Stand-in for the maker's library class thunderheadeng.geometry.objs.elem.Elements (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** The kinds of per-primitive values a geometry node can carry, and their storage. */
public class Elements {
    /** Which way a face's loops turn seen from its front; every face is counter-clockwise unless set. */
    public static final IPropertySet.Prop<IElemSource<Orient>> ORIENT = new IPropertySet.Prop<>("Elements.ORIENT", uniform(Orient.CCW));

    public enum Orient {
        CCW, CW;

        public boolean isCCW() {
            return this == CCW;
        }
    }

    /** An empty set of element values (every kind at its default). */
    public static IPropertySet newElements() {
        return new PropertySet();
    }

    /** The same value for every primitive. */
    private static <T> IElemSource<T> uniform(T val) {
        return new Uniform<>(val);
    }

    /** The given values, one per primitive. */
    public static <T> IElemSource<T> perPrim(List<T> vals) {
        return new PerPrim<>(new ArrayList<>(vals));
    }

    private static final class Uniform<T> implements IElemSource<T> {
        private static final long serialVersionUID = 1L;

        private final T d_val;

        Uniform(T val) {
            d_val = val;
        }

        @Override
        public Iterator<T> getPerPrimIterator() {
            return new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return true;
                }

                @Override
                public T next() {
                    return d_val;
                }
            };
        }
    }

    private static final class PerPrim<T> implements IElemSource<T> {
        private static final long serialVersionUID = 1L;

        private final ArrayList<T> d_vals;

        PerPrim(ArrayList<T> vals) {
            d_vals = vals;
        }

        @Override
        public Iterator<T> getPerPrimIterator() {
            return d_vals.iterator();
        }
    }
}
