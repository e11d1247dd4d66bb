/*
 * Occupant density given as area per occupant, turning a distribution area into a whole head
 * count.
 */
package merlin.data.egress.agents;

import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public interface IOccArea extends IOccCount {
    static final long serialVersionUID = 1L;

    public String getName();

    public UnitDouble getArea();

    /**
     * Rounds the ratio to the nearest whole occupant, e.g. 100 m² over 2.5 m² gives 40.
     */
    default
    public long getNumOccs(Supplier<UnitDouble> distributeArea)
    { return Math.round(distributeArea.get().divide(getArea()).getValue(Unit.ONE)); }
}
