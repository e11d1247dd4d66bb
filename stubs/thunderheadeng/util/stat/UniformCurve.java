/* Stand-in for the maker's library class thunderheadeng.util.stat.UniformCurve (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** Values spread evenly between min and max (in min's unit). */
public class UniformCurve implements ICurve, Serializable {
    private static final long serialVersionUID = 1L;

    private final UnitDouble d_min, d_max;

    public UniformCurve(UnitDouble min, UnitDouble max) {
        d_min = min;
        d_max = max;
    }

    @Override
    public UnitDouble getValue(Random rnd) {
        double lo = d_min.getValueNoUnit(), hi = d_max.getValue(d_min.getUnit());
        return new UnitDouble(lo + rnd.nextDouble() * (hi - lo), d_min.getUnit());
    }

    @Override
    public UnitDouble getAvg() {
        return new UnitDouble(0.5 * (d_min.getValueNoUnit() + d_max.getValue(d_min.getUnit())), d_min.getUnit());
    }

    @Override
    public UnitDouble getMin() {
        return d_min;
    }

    @Override
    public UnitDouble getMax() {
        return d_max;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UniformCurve && d_min.equals(((UniformCurve) o).d_min) && d_max.equals(((UniformCurve) o).d_max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_min, d_max);
    }
}
