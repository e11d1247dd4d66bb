/* Stand-in for the maker's library interface thunderheadeng.util.stat.ICurve (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/** A continuous distribution of values with a unit. */
public interface ICurve extends IDistributedVal<UnitDouble> {
    UnitDouble getAvg();

    UnitDouble getMin();

    UnitDouble getMax();
}
