/* Stand-in for the maker's library interface thunderheadeng.units.IUnitSrc (not available): only the members this project calls, written from their callers. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Supplies the unit in which values are shown or written. */
public interface IUnitSrc {
    Unit getUnit();
}
