/*
 * Makes a unit-aware number field whose constructors all end in the (UnitDouble, UnitDoubleVR)
 * form, which registers the field with UnitUpdator. An int unit type is turned into a Unit through
 * the application's unit system. A plain DoubleVR is converted to a unit range in the same unit.
 * With no range the field is unbounded.
 */
package merlin.gui;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

public class MerlinUDF extends guiUnitDoubleField {

	private static final long serialVersionUID = 7563487691782068798L;

	public MerlinUDF(int unitType){
		this(MerlinApp.getApp().getUnitSystem().getUnit(unitType));
	}
	public MerlinUDF(int unitType, DoubleVR range){
		this(MerlinApp.getApp().getUnitSystem().getUnit(unitType), range);
	}
	public MerlinUDF(int unitType, UnitDoubleVR range){
		this(MerlinApp.getApp().getUnitSystem().getUnit(unitType), range);
	}
	public MerlinUDF(double value, DoubleVR range, int unitType){
		this(value, range, MerlinApp.getApp().getUnitSystem().getUnit(unitType));
	}
	public MerlinUDF(Unit u){
		this(new UnitDouble(0.0, u));
	}

	public MerlinUDF(double value, Unit unit){
		this(new UnitDouble(value, unit));
	}

	public MerlinUDF(UnitDouble value){
		this(value, UnitDoubleVR.unbounded());
	}

	public MerlinUDF(Unit u, DoubleVR range){
		this(u, UnitDoubleVR.from(range, u));
	}
	public MerlinUDF(Unit u, UnitDoubleVR range){
		// The default 0.0 is passed through range.clampValue, so the starting value is taken from
		// the given range.
		this((UnitDouble) range.clampValue(new UnitDouble(0.0, u)), range);
	}
	public MerlinUDF(double value, DoubleVR range, Unit unit){
		this(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit));
	}
	public MerlinUDF(UnitDouble value, UnitDoubleVR range){
		super(value, range);
		UnitUpdator.addComp(this);
	}
}
