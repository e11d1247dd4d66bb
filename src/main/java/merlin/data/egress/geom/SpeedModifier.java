/*
 * Describes how an occupant's speed is altered: a Type (multiply by a factor, set a constant, or
 * cap at a limit) paired with a value held in an IVariant. Each Type carries its display text, the
 * matching inferno.data2 type, a unit code for its value, a predicate saying which values block
 * movement, and optional special values with display aliases. A SpeedModifier is an unmodifiable
 * pair whose blocking test defers to its type; IDENTITY, a factor of 1, is the default.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;

public class SpeedModifier implements Serializable
{
	static final long serialVersionUID = 9023722890099195129L;

	/**
	* A special value with a display alias and description.
	*/
	public static final class ValueAlias
	{
		public final UnitDouble value;
		public final String alias;
		/**
		* purpose of value (like that it's disabled) & instructions for how to enable/etc.
		*/
		public final String description;
		public ValueAlias(UnitDouble value_, String alias_, String description_)
		{
			value = value_;
			alias = alias_;
			description = description_;
		}
	}
	
	public static enum Type
	{
		/**
		 * A raw factor of exactly 0 blocks; CONSTANT never blocks, and LIMIT blocks at a raw value
		 * of 0.
		 */
		FACTOR(Intl.intl("Speed Modifier")
			, Intl.intl("Multiplies the occupant's speed by a factor.")
			, inferno.data2.SpeedModifier.Type.FACTOR
			, 11
			, (factor) -> factor.getRawValue() == 0),
		CONSTANT(Intl.intl("Speed Constant")
			, Intl.intl("Sets the occupant's speed to a constant value.")
			, inferno.data2.SpeedModifier.Type.CONSTANT
			, 5
			, Predicates.alwaysFalse()),
		/**
		 * Positive infinity, shown as the translated word for disabled, is offered as a special
		 * value meaning no limit.
		 */
		LIMIT(Intl.intl("Speed Limit")
			, Intl.intl("Sets a maximum speed for the occupant.")
			, inferno.data2.SpeedModifier.Type.LIMIT
			, 5
			, (limit) -> limit.getRawValue() == 0
			, new ValueAlias(new UnitDouble(Double.POSITIVE_INFINITY, SIUS.unit(5)), disabled()
				, "<html>" + String.format(Intl.intl("NOTE: Enter a value of <b>%s</b> to disable the speed limit."), disabled()))
			);
		
		public final String name, shortDesc;
		public final inferno.data2.SpeedModifier.Type itype;
		public final int valueUnitType;
		public final ValueAlias[] valueAliases;
		public final Predicate<UnitDouble> isBlocking;

		private static String disabled()
		{
			return Intl.intl("disabled");
		}
		
		/**
		 * Aliases given after the predicate become valueAliases; types given none get an empty
		 * array.
		 */
		private Type(String desc, String shortDesc, inferno.data2.SpeedModifier.Type itype, int iValueUnitType, Predicate<UnitDouble> isBlocking, ValueAlias... aliases)
		{
			name = desc;
			this.shortDesc = shortDesc;
			this.itype = itype;
			this.valueUnitType = iValueUnitType;
			this.isBlocking = isBlocking;
			valueAliases = aliases;
		}
		
		/**
		 * Only CONSTANT counts as a moving walkway.
		 */
		public boolean isMovingWalkway()
		{
			return this == CONSTANT;
		}
	}
	
	/**
	 * Property key whose default predicate accepts every Type.
	 */
	public static final IPropertySet.Prop<Predicate<Type>> PROP_TYPE_FILTER = new IPropertySet.Prop("SpeedModifier.TYPE_FILTER", Predicates.alwaysTrue());

	/**
	 * A dimensionless factor of 1, which leaves speed unchanged; DEFAULT is the same instance.
	 */
	public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, new ConstVariant(new UnitDouble(1, Unit.ONE)));
	public static final SpeedModifier DEFAULT = IDENTITY;

	public final Type type;
	public final IVariant<UnitDouble> value;

	public SpeedModifier(Type type, IVariant<UnitDouble> value)
	{
		this.value = value;
		this.type = type;
	}
	
	public boolean isBlocking(UnitDouble value)
	{
		return type.isBlocking.test(value);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Types are enum constants, so == suffices; values compare with their own equals.
		return obj == this
			|| (obj instanceof SpeedModifier
				&& ((SpeedModifier)obj).type == type
				&& ((SpeedModifier)obj).value.equals(value));
	}

	@Override
	public int hashCode()
	{
		return 0xF3EE432 ^ type.hashCode() + value.hashCode();
	}
	
	public boolean isMovingWalkway()
	{
		return type.isMovingWalkway();
	}

	/**
	 * Gives a fresh starting value: 1 with no unit for FACTOR, and 1 via SIUS.newud(1, 5) for
	 * CONSTANT and LIMIT, matching the 5 in their valueUnitType.
	 */
	public static IVariant<UnitDouble> newValForType(Type type)
	{
		switch (type)
		{
			case FACTOR: return new ConstVariant(new UnitDouble(1, Unit.ONE));
			case CONSTANT: return new ConstVariant(SIUS.newud(1, 5));
			case LIMIT: return new ConstVariant(SIUS.newud(1, 5));
			default: assert(false); return null;
		}
	}
}
