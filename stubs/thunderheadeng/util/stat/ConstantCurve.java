/* Stand-in for the maker's library class thunderheadeng.util.stat.ConstantCurve (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** A curve that always gives the same value. */
public class ConstantCurve<T extends UnitDouble> implements ICurve, Serializable {
    private static final long serialVersionUID = 1L;

    private final T d_value;

    public ConstantCurve(T value) {
        d_value = value;
    }

    public T getValue() {
        return d_value;
    }

    @Override
    public T getValue(Random rnd) {
        return d_value;
    }

    @Override
    public T getAvg() {
        return d_value;
    }

    @Override
    public T getMin() {
        return d_value;
    }

    @Override
    public T getMax() {
        return d_value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstantCurve && d_value.equals(((ConstantCurve<?>) o).d_value);
    }

    @Override
    public int hashCode() {
        return d_value.hashCode();
    }

    @Override
    public String toString() {
        return d_value.toString();
    }
}
