package merlin.gui;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.jscience.physics.units.Unit;

import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import thunderheadeng.gui.guiUnitDoubleField;

/** Keeps the unit fields of the editor (weakly) so that they can show a new unit system's units. */
public class UnitUpdator {
	private static final Set<Object> s_comps = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	/** Registers a guiUnitDoubleField or a UnitUpdatableComponent. */
	public static void addComp(Object comp) {
		s_comps.add(comp);
	}

	/** Shows every registered field in the unit system's unit of the same kind. */
	public static void updateAll(UnitSystem us) {
		for (Object comp : s_comps.toArray()) {
			if (comp instanceof guiUnitDoubleField) {
				guiUnitDoubleField f = (guiUnitDoubleField) comp;
				Unit u = convert(us, f.getDisplayUnit());
				if (u != null)
					f.setDisplayUnit(u);
			} else if (comp instanceof UnitUpdatableComponent) {
				UnitUpdatableComponent c = (UnitUpdatableComponent) comp;
				Unit u = convert(us, c.getDisplayUnit());
				if (u != null)
					c.update(u);
			}
		}
	}

	private static Unit convert(UnitSystem us, Unit old) {
		for (int i = UnitSystem.LENGTH; i <= UnitSystem.FLOW; i++) {
			Unit u = us.getUnit(i);
			if (u != null && old != null && u.isCompatible(old))
				return u;
		}
		return null;
	}
}
