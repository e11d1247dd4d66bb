package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/** A component showing a value that must be redrawn when the display unit changes. */
public interface UnitUpdatableComponent {
	void update(Unit newUnit);

	Unit getDisplayUnit();
}
