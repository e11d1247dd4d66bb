/* Part of the stand-ins for the maker's library (not available): common code of StdNormCurve and LogNormCurve. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** A distribution of the given mean and standard deviation, truncated to [min, max] (values in min's unit). */
abstract class ATruncCurve implements ICurve, Serializable {
    private static final long serialVersionUID = 1L;

    final UnitDouble d_min, d_max, d_mean, d_stdDev;

    ATruncCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        d_min = min;
        d_max = max;
        d_mean = mean;
        d_stdDev = stdDev;
    }

    /** One draw of the untruncated distribution, in min's unit. */
    abstract double draw(Random rnd);

    /** Draws again until the value falls in [min, max]; after many misses the last draw is clamped. */
    @Override
    public UnitDouble getValue(Random rnd) {
        double lo = d_min.getValueNoUnit(), hi = d_max.getValue(d_min.getUnit());
        double v = draw(rnd);
        for (int i = 0; i < 1000 && (v < lo || v > hi); i++)
            v = draw(rnd);
        return new UnitDouble(Math.max(lo, Math.min(hi, v)), d_min.getUnit());
    }

    @Override
    public UnitDouble getAvg() {
        return d_mean;
    }

    public UnitDouble getStdDev() {
        return d_stdDev;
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
        if (o == null || o.getClass() != getClass())
            return false;
        ATruncCurve c = (ATruncCurve) o;
        return d_min.equals(c.d_min) && d_max.equals(c.d_max) && d_mean.equals(c.d_mean) && d_stdDev.equals(c.d_stdDev);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), d_min, d_max, d_mean, d_stdDev);
    }
}
