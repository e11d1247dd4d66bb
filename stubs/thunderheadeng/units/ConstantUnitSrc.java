/* Stand-in for the maker's library class thunderheadeng.units.ConstantUnitSrc (not available): only the members this project calls, written from their callers. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public class ConstantUnitSrc implements IUnitSrc {
    private final Unit d_unit;

    public ConstantUnitSrc(Unit unit) {
        d_unit = unit;
    }

    @Override
    public Unit getUnit() {
        return d_unit;
    }
}
