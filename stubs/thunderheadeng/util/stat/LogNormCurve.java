/* Stand-in for the maker's library class thunderheadeng.util.stat.LogNormCurve (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** Log-normal distribution whose own mean and standard deviation are given, truncated to [min, max]. */
public class LogNormCurve extends ATruncCurve {
    private static final long serialVersionUID = 1L;

    public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
        super(min, max, mean, stdDev);
    }

    @Override
    double draw(Random rnd) {
        double m = d_mean.getValue(d_min.getUnit()), s = d_stdDev.getValue(d_min.getUnit());
        double sigma2 = Math.log(1 + s * s / (m * m));
        double mu = Math.log(m) - 0.5 * sigma2;
        return Math.exp(mu + Math.sqrt(sigma2) * rnd.nextGaussian());
    }
}
