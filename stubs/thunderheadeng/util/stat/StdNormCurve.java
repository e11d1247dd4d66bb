/* Stand-in for the maker's library class thunderheadeng.util.stat.StdNormCurve (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** Normal distribution of the given mean and standard deviation, truncated to [min, max]. */
public class StdNormCurve extends ATruncCurve {
    private static final long serialVersionUID = 1L;

    public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        super(min, max, mean, stdDev);
    }

    @Override
    double draw(Random rnd) {
        return d_mean.getValue(d_min.getUnit()) + rnd.nextGaussian() * d_stdDev.getValue(d_min.getUnit());
    }
}
