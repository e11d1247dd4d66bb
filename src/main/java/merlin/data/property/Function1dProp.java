package merlin.data.property;

import java.awt.Component;
import java.util.function.Function;

import merlin.data.value.IFunction1d;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;

/** A property holding a function of one variable, with what an editor needs: the two variables, the axis bounds and predefined functions. */
public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp {
	public final String desc, longDesc, displayName;
	public final Var xVar, yVar;
	/** Lower and upper bound of x, then of y; null where unbounded. */
	public final UnitDouble[] bounds;
	public final PredefFunction[] predef;

	public Function1dProp(Object key, IFunction1d defVal, String desc, String longDesc, String displayName, Var xVar, Var yVar, UnitDouble[] bounds) {
		this(key, defVal, desc, longDesc, displayName, xVar, yVar, bounds, new PredefFunction[0]);
	}

	public Function1dProp(Object key, IFunction1d defVal, String desc, String longDesc, String displayName, Var xVar, Var yVar, UnitDouble[] bounds, PredefFunction[] predef) {
		super(key, defVal);
		this.desc = desc;
		this.longDesc = longDesc;
		this.displayName = displayName;
		this.xVar = xVar;
		this.yVar = yVar;
		this.bounds = bounds;
		this.predef = predef;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	/** A variable of the function: its name, unit type (see UnitSystem) and allowed range. */
	public static class Var {
		public final String name;
		public final int unitType;
		public final UnitDoubleVR range;

		public Var(String name, int unitType, UnitDoubleVR range) {
			this.name = name;
			this.unitType = unitType;
			this.range = range;
		}
	}

	/** A function the user can load, made on demand (the component parents any dialog). */
	public static class PredefFunction {
		public final String name, desc;
		public final Function<Component, IFunction1d> create;

		public PredefFunction(String name, String desc, Function<Component, IFunction1d> create) {
			this.name = name;
			this.desc = desc;
			this.create = create;
		}
	}
}
