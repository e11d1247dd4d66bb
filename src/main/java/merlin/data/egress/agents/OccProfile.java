/*
 * Holds one occupant profile as a sparse map from property keys to values. Any key not stored
 * locally is looked up through the chain of parent profiles and then falls back to its Prop's
 * declared default. Callers go through getProperty and setProperty, which also handle the parent
 * marker, IsLocalProp queries and the composite PROP_SHAPE, and every real write or removal fires
 * a change event. Curves and urns are sampled reproducibly by reseeding a shared Random with the
 * agent's base seed XORed with each Prop's own seed. Nested types model spacing, speed in smoke,
 * occupant shape, and attractor and component restrictions, and readObject upgrades profiles saved
 * by older file versions.
 */
package merlin.data.egress.agents;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.sim.VehicleBody;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Stores the physical characteristics and movement abilities of a group of egress agents.
 */
public class OccProfile extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {

	/**
	 * For java.io.Serializable.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * SFPE speed fraction as a function of stair slope.
	 */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE,
			0.0, 1.0,
			0.5, 0.8785714285714287,
			0.541, 0.8285714285714285,
			0.638, 0.7714285714285716,
			0.748, 0.7142857142857143,
			1.8, 0.02428571428571429);

	/**
	 * Speed fraction as a function of ramp slope (no reduction).
	 */
	public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(Unit.ONE, Unit.ONE,
					0.0, 1.0,
					1.0, 1.0);

	/**
	 * Plain object key, not a Prop: getProperty and setProperty map it to the parent link instead
	 * of the data map, so it is not in ALL_PROPS and the static block adds it to PROP_TYPES by
	 * hand.
	 */
	public static final Object PROP_PROF_PARENT = new Object();

	/**
	 * A name to refer to the profile by.
	 */
	public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", false, Intl.intl("Name"));

	/**
	 * Description.
	 */
	public static final Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", false, Intl.intl("Description"));

	/**
	 * Maximum forward speed.
	 */
	public static final Prop<ICurve> PROP_MAXVEL = new Prop<>("OccProfile.MAXVEL", 
			160705858904975L,
			cc(1.19, SI.METER.divide(SI.SECOND)), false, Intl.intl("Speed"));
	
	/**
	 * The level-ground default is the SFPE line with a floor of 0.15. It falls from a fraction of
	 * 1.0 at density 0.55 to 0.15 at about 3.28 (see getSFPEFundamentalCurve). The stair and ramp
	 * fundamental props fall back to this curve through FromLevelFundamental.
	 */
	public static final Function1dProp PROP_FUNDAMENTAL = newFundamentalProp(
			"OccProfile.FUNDAMENTAL",
			Intl.intl("Speed-Density Profile"),
			Intl.intl("Modifies an occupant's maximum speed as a function of local occupant density."),
			Intl.intl("Speed-Density Profile"),
			getSFPEFundamentalCurve(0.15));
	
	/**
	 * Builds a speed-density property whose x axis is a density bounded below by zero and whose y
	 * axis is a speed fraction kept between 0 and 1. The single predefined entry always reloads
	 * the SFPE curve with a 0.15 floor, whatever defVal is passed, so the stair and ramp variants
	 * built with a null default still offer it.
	 */
	private static Function1dProp newFundamentalProp(String name, String desc, String longDesc, String displayName, IFunction1d defVal){
		Function<Component,IFunction1d> f = (c) -> getSFPEFundamentalCurve(0.15);
		Function1dProp.PredefFunction[] predef = { new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), f) };
		return new Function1dProp(name, defVal, desc, longDesc, displayName, new Function1dProp.Var(Intl.intl("Density"), 3, UnitDoubleVR.above(
				SIUS.newud(0.0, 3), true)), new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"),
				11, UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true)), new UnitDouble[] {
						SIUS.newud(0.0, 3), new UnitDouble(0.0, Unit.ONE), null, null}, predef);

	}
	
	/**
	 * Builds a slope-to-speed-fraction property where both axes accept any value at or above zero,
	 * so unlike the density props the fraction is not capped at 1. The predefined entry returns
	 * the same function object passed as the default, so choosing it restores that default.
	 */
	private static Function1dProp newSlopeProp(String name, String desc, String longDesc, String displayName, IFunction1d defFunction){
		Function<Component,IFunction1d> f = (c) -> defFunction;
		Function1dProp.PredefFunction[] predef = { new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), f) };
		return new Function1dProp(name, defFunction, desc, longDesc, displayName,
				new Function1dProp.Var(Intl.intl("Slope"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)),
				new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)),
				new UnitDouble[] { new UnitDouble(0.0, Unit.ONE), null, new UnitDouble(0.0, Unit.ONE), null }, predef);
	}

	/**
	 * Defaults to SFPE_STAIR_FUNCTION; for example, a slope of 0.5 is a table point giving about
	 * 0.879 of maximum speed.
	 */
	public static final Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp(
			"OccProfile.SPEED_STAIR_UP",
			Intl.intl("Speed Fraction Up"),
			"<html>" + Intl.intl("Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run)."),
			Intl.intl("Stair Speed Fraction Up"),
			SFPE_STAIR_FUNCTION);
	
	/**
	 * Wraps a Function1dProp that has no default value; the wrapper's own default is
	 * FromLevelFundamental. Until a profile stores something here, travel up stairs uses the
	 * profile's level PROP_FUNDAMENTAL curve. The wrapper takes the inner prop's key, so both name
	 * the same map entry.
	 */
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(
			newFundamentalProp(
					"OccProfile.FUNDAMENTAL_STAIR_UP",
					Intl.intl("Speed-Density Up"),
					Intl.intl("The speed-density function to use when the occupant travels up stairs."),
					Intl.intl("Stair Speed-Density Up"),
					null));

	/**
	 * Uses the same SFPE slope table as the up direction but a separate key, so the two can be
	 * edited independently.
	 */
	public static final Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp(
			"OccProfile.SPEED_STAIR_DOWN",
			Intl.intl("Speed Fraction Down"),
			"<html>" + Intl.intl("Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run)."),
			Intl.intl("Stair Speed Fraction Down"),
			SFPE_STAIR_FUNCTION);

	/**
	 * Down-stair counterpart of the up-stair speed-density prop, with the same fallback to the
	 * level curve.
	 */
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(
			newFundamentalProp(
					"OccProfile.FUNDAMENTAL_STAIR_DOWN",
					Intl.intl("Speed-Density Down"),
					Intl.intl("The speed-density function to use when the occupant travels down stairs."),
					Intl.intl("Stair Speed-Density Down"),
					null));

	/**
	 * SFPE_RAMP_FUNCTION is flat at 1.0 from slope 0 to 1, so by default ramps do not slow
	 * occupants in either direction.
	 */
	public static final Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp(
			"OccProfile.SPEED_RAMP_UP",
			Intl.intl("Speed Fraction Up"),
			"<html>" + Intl.intl("Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope."),
			Intl.intl("Ramp Speed Fraction Up"),
			SFPE_RAMP_FUNCTION);

	/**
	 * Like the stair variants, this stores an IProfileFunction and defaults to the level curve.
	 */
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(
			newFundamentalProp(
					"OccProfile.FUNDAMENTAL_RAMP_UP",
					Intl.intl("Speed-Density Up"),
					Intl.intl("The speed-density function to use when the occupant travels up ramps."),
					Intl.intl("Ramp Speed-Density Up"),
					null));

	public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp(
			"OccProfile.SPEED_RAMP_DOWN",
			Intl.intl("Speed Fraction Down"),
			"<html>" + Intl.intl("Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope."),
			Intl.intl("Ramp Speed Fraction Down"),
			SFPE_RAMP_FUNCTION);

	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN =  new ProfileFunctionProp(
			newFundamentalProp(
					"OccProfile.FUNDAMENTAL_RAMP_DOWN",
					Intl.intl("Speed-Density Down"),
					Intl.intl("The speed-density function to use when the occupant travels down ramps."),
					Intl.intl("Ramp Speed-Density Down"),
					null));

	/**
	 * The SpeedInSmoke mode.
	 */
	public static final Prop<SpeedInSmokeConfig> PROP_SPEED_IN_SMOKE = new Prop<>(
			"speedInSmoke", 0L, new SpeedInSmokeConfig(SpeedInSmoke.Data.DEFAULT), false, Intl.intl("Speed in Smoke:"), false);

	/**
	 * Default comfort distance.
	 */
	public static final UnitDouble DEFAULT_COMFORT_DISTANCE = new UnitDouble(0.08, SI.METER);

	/**
	 * Acceleration time.
	 */
	public static final Prop<ICurve> PROP_ACCEL_TIME = new Prop<>("OccProfile.ACCEL_TIME",
			3772195293760533400L,
			cc(1.1, SI.SECOND), false, Intl.intl("Acceleration Time"));

	/**
	 * Shoulder width (diameter) of the agent.
	 */
	public static final Prop<ICurve> PROP_DIAMETER = new Prop<>("OccProfile.DIAMETER",
			70367L, cc(0.4558, SI.METER), true, Intl.intl("Shoulder Width"));

	/**
	 * Defaults to null, unlike PROP_DIAMETER, which holds a curve; OccShape carries it as
	 * geomShoulderWidth and compares it with Objects.equals, so null is allowed there.
	 */
	public static final Prop<UnitDouble> PROP_GEOM_DIAMETER = new Prop<UnitDouble>("OccProfile.GEOM_DIAMETER",
			1122783L, null, true, Intl.intl("Geometry Shoulder Width"));
	
	/**
	 * OccShape and PROP_SHAPE read the reduction factor only from PROP_MIN_SQUEEZE_FACTOR_CONST,
	 * not from this curve.
	 */
	@Deprecated
	public static final Prop<ICurve> PROP_MIN_SQUEEZE_FACTOR = new Prop<>("OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087L,
			cc(0.7, Unit.ONE), false, Intl.intl("Reduction Factor"));

	/**
	 * Constant-valued replacement for {@code PROP_MIN_SQUEEZE_FACTOR}.
	 */
	public static final Prop<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = new Prop<>("OccProfile.MIN_SQUEEZE_FACTOR_CONST", 9424230529086L,
			0.7, false, Intl.intl("Reduction Factor"));
	/**
	 * For visual distinction in a 3D sim.
	 */
	public static final Prop<Point3f> PROP_COLOR = new Prop<>("OccProfile.COLOR", new Point3f(0.4f, 0.4f, 1f), false, Intl.intl("Color"));
	/**
	 * 3D avatar models used to display the occupant.
	 */
	public static final Prop<IUrn<IAvatar>> PROP_OCCMODEL = new Prop<>("OccProfile.OCCMODEL", 59846346733L,
			new Urn<>(getDefaultAvatars()), false, Intl.intl("3D Model"));
	/**
	 * Priority level.
	 */
	public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = new Prop<>("OccProfile.PRIORITY_LEVEL", 691837209914168L,
			new Urn<>(new Integer[]{0}), false, Intl.intl("Priority Level"));

	public static final Prop<ICurve> PROP_PERSIST_TIME = new Prop<>("OccProfile.PERSIST_TIME",
			4501553410181778L,
			cc(1.0, SI.SECOND), false, Intl.intl("Persist Time"));
	/**
	 * Collision response time.
	 */
	public static final Prop<ICurve> PROP_COLLISION_RESPONSE_TIME =
			new Prop<>("OccProfile.COLLISION_RESPONSE_TIME",
					2872109906997839L,
					cc( 1.5, SI.SECOND), false, Intl.intl("Collision Response Time"));

	/**
	 * readObject moves a locally defined value stored here into PROP_SPACING for files older than
	 * VER_0104.
	 */
	public static final Prop<ICurve> PROP_COMFORT_DIST =
			new Prop<>("OccProfile.COMFORT_DIST",
					29593671191177727L,
					new ConstantCurve(DEFAULT_COMFORT_DISTANCE), false, Intl.intl("Comfort Distance"));

	/**
	 * The Spacing type decides how a sample of its curve becomes an edge-to-edge distance (see
	 * SpacingType). By default the sample is itself the comfort distance, a constant 0.08 m.
	 */
	public static final Prop<Spacing> PROP_SPACING =
			new Prop<>("OccProfile.PROP_SPACING",
					685236812626031156L,
					new Spacing(SpacingType.COMFORT_DIST, new ConstantCurve(DEFAULT_COMFORT_DISTANCE)), false, Intl.intl("Comfort Distance"));

	/**
	 * Declared with canBeDisabled set and a DisabledCurve default, so newDistConstant turns a NaN
	 * value into a DisabledCurve instead of a constant curve.
	 */
	public static final Prop<ICurve> PROP_SOCIAL_DIST =
			new Prop<>("OccProfile.PROP_SOCIAL_DIST",
					756474136765175587L,
					new DisabledCurve(SI.METER), false, Intl.intl("Social Distance"), true);

	public static final Prop<ICurve> PROP_SLOW_FACTOR =
			new Prop<>("OccProfile.SLOW_FACTOR",
					41361678648555699L,
					cc(0.1), false, Intl.intl("Slow Factor"));
	
	public static final Prop<ICurve> PROP_HEIGHT =
			new Prop<>("OccProfile.HEIGHT",
					4823856332702527L,
					cc(1.8288, SI.METER), true, Intl.intl("Height"));
	
	public static final Prop<ICurve> PROP_BOUNDARY_LAYER =
			new Prop<>("OccProfile.BOUNDARY_LAYER",
					265469670362069667L,
					cc(15., SI.CENTI(SI.METER)), false, Intl.intl("Wall Boundary Layer"));

	public static final Prop<IUrn<Boolean>> PROP_ASSIST =
			new Prop<>("OccProfile.ASSIST",
					9435912272635L,
					new Urn<>(new Boolean[]{false}), false, Intl.intl("Requires Assistance to Move"));

	/**
	 * Use <code>PROP_RESTRICTED_COMPONENTS</code> instead.
	 * @see OccProfile#PROP_RESTRICTED_COMPONENTS
	 */
	@Deprecated
	public static final Prop<IUrn<Boolean>> PROP_CAN_USE_STAIRS =
			new Prop<>("OccProfile.CAN_USE_STAIRS",
					339744713286479L,
					new Urn<>(new Boolean[]{true}), true, Intl.intl("Use Stairs"));

	public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS =
			new Prop<>("OccProfile.OBEY_ONEWAY_DOORS",
					1527562427425878947L,
					new Urn<>(new Boolean[]{true}), false, Intl.intl("Ignore One-way Door Restrictions"));

	/**
	 * Use PROP_ESCALATOR_PREF instead.
	 * @see OccProfile#PROP_ESCALATOR_PREF
	 */
	@Deprecated
	public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new Prop<IUrn<Boolean>>("OccProfile.WALK_ON_ESCALATORS",
			-8844344359005193422L, new Urn<>(new Boolean[]{false}), false, Intl.intl("Walk on Escalators"));

	/**
	 * Replaces the deprecated walk flag. For files older than VER_0140, readObject sets it to WALK
	 * or STAND_ANYWHERE from the dominant value of that flag.
	 */
	public static final Prop<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = new Prop<>("OccProfile.ESCALATOR_PREF",
			-6968375068520378298L, new Urn<>(new EscalatorPreference[]{EscalatorPreference.STAND_ANYWHERE}), false, Intl.intl("Escalator movement preference"));

	/**
	 * Like every curve Prop here, each of these factors is drawn with its own seed through
	 * getDistVal, so changing one does not shift the draws of the others.
	 */
	public static final Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR =
			new Prop<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR",
					725907575970042L,
					cc(1.), false, Intl.intl("Current Room Queue Time"));

	public static final Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR =
			new Prop<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR",
					625208248450526L,
					cc(1.), false, Intl.intl("Current Room Travel Time"));

	public static final Prop<ICurve> PROP_TAIL_TIME_FACTOR =
			new Prop<>("OccProfile.TAIL_TIME_FACTOR",
					686610875145200458L,
					cc(1.), false, Intl.intl("Global Travel Time"));

	/**
	 * Stored as a percentage. Files older than VER_0028 held the inverted fraction, which
	 * readObject converts; for example, 0.65 becomes 35 %.
	 */
	public static final Prop<ICurve> PROP_CURR_DOOR_PREF =
			new Prop<>("OccProfile.CURR_DOOR_PREF",
					9478288431L,
					cc(35, NonSI.PERCENT), false, Intl.intl("Current Door Preference"));

	public static final Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY =
			new Prop<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST",
					18843351117539L,
					cc(35., SI.METER), false, Intl.intl("Current Room Distance Penalty"));
	
	public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT =
			new Prop<>("OccProfile.PRINT_EXTRA_OUTPUT",
					14614216L,
					new Urn<>(new Boolean[]{false}), false, Intl.intl("Print CSV Data"));

	/**
	 * Set to non-null value if agent is occupying a vehicle.
	 *
	 */
	public static final Prop<VehicleShape> PROP_VEHICLE_SHAPE =
			new Prop<>("OccProfile.VEHICLE_SHAPE",
					VehicleShape.NONE,
					true, 
					Intl.intl("Vehicle Shape"));

	/**
	 * Aggregate shape property, composed of the vehicle shape, shoulder width,
	 * geometry shoulder width, height and reduction factor properties.
	 */
	public static final Prop<OccShape> PROP_SHAPE =
			new Prop<>("OccProfile.SHAPE",
					new OccShape(VehicleShape.NONE, cc(0.4558, SI.METER), null, cc(1.8288, SI.METER), 0.7),
					true,
					Intl.intl("Shape"));

	/**
	 * The value type is the role enum of the legacy v0118 profile class, with NONE as the default.
	 */
	public static final Prop<merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE =
			new Prop<>("OccProfile.ASSISTED_EVAC_ROLE",
					merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.NONE,
					true,
					Intl.intl("Assisted Evacuation Role"));

	/**
	 * Has its own key and seed apart from PROP_ASSIST; readObject wraps raw Boolean values only
	 * under PROP_ASSIST and PROP_CAN_USE_STAIRS, not under this key.
	 */
	public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE =
			new Prop<>("OccProfile.REQUIRES_ASSISTANCE",
					281103528794162L,
					new Urn<>(new Boolean[]{false}), true, Intl.intl("Requires Assistance to Move"));

	public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;
	/**
	 * The default draws an angle uniformly between 0 and 2π radians, a full turn.
	 */
	public static final Prop<ICurve> PROP_INIT_ORIENT = new Prop<>("OccProfile.INIT_ORIENT", 
			new UniformCurve(new UnitDouble(0, SI.RADIAN), new UnitDouble(2*Math.PI, SI.RADIAN)), true, Intl.intl("Initial Orientation"));

	/**
	 * Restricts which components occupants may use.
	 */
	public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new Prop<>("OccProfile.RESTRICTED_COMPONENTS",
			new CompRestrictions(), true, Intl.intl("Component Restrictions"));

	/**
	 * Time to wait before using elevators.
	 */
	public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = new Prop<>("OccProfile.ELEVATOR_WAIT_TIME",
			cc(0, SI.SECOND), false, Intl.intl("Elevator Wait Time"));

	/**
	 * No Change flag.
	 */
	public static final Prop<Boolean> PROP_NO_CHANGE = new Prop<>("OccProfile.NO_CHANGE", false, false, Intl.intl("No Change"));

	/**
	 * Attractor susceptibility.
	 */
	public static final Prop<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK = new Prop<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY",
			574529506091934536L, cc(1 ,NonSI.PERCENT), false, Intl.intl("Attractor Susceptibility (Seeking)"),
			Intl.intl("Defines how susceptible an occupant is to attractor objects when seeking. This\n" +
					"value is multiplied by an attractor's influence to determine the probability\n" +
					"that an occupant will be influenced by an attractor."), false);

	/**
	 * Attractor susceptibility when idle.
	 */
	public static final Prop<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = new Prop<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE",
			574529506091934536L, cc(5 ,NonSI.PERCENT), false, Intl.intl("Attractor Susceptibility (Waiting)"),
			Intl.intl("Defines how susceptible an occupant is to attractor objects when waiting. This\n" +
					"value is multiplied by an attractor's influence to determine the probability\n" +
					"that an occupant will be influenced by an attractor."), false);

	/**
	 * Restricts agents from using certain attractor objects.
	 *
	 */
	public static final Prop<AttractorRestrictions> PROP_ATTRACTOR_RESTRICTIONS = new Prop<>("OccProfile.ATTRACTOR_RESTRICTIONS", new AttractorRestrictions(
			AttractorRestrictions.Mode.ALL, false, Collections.emptySet()), false, Intl.intl("Allowed Attractors"));

	/**
	 * Everything getPropTypes reports: each Prop in ALL_PROPS, then an IsLocalProp for each of
	 * them, then PROP_PROF_PARENT, in that insertion order.
	 */
	public static final Set<Object> PROP_TYPES;

	/**
	 * Collected by reflection over the public static Prop fields. Static fields are initialized in
	 * textual order, so a Prop field declared below this line would still be null when this runs;
	 * new Props belong above it.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = getAllPropTypes();

	static {
		// This must run after ALL_PROPS is set, because getIsLocalTypes reads that list.
		PROP_TYPES = new LinkedHashSet<>(ALL_PROPS);
		PROP_TYPES.addAll(getIsLocalTypes());
		PROP_TYPES.add(PROP_PROF_PARENT);
	}

	/**
	 * Generates seeds for curves that don't have explicit declared seeds.
	 */
	private static final Random s_curveSeedGen = new Random();

	/**
	 * Size below which the data map is switched from a hash map back to a list map.
	 */
	private static final int CROSSOVER_SIZE = 5;

	/**
	 * Shorthand for constant curves; the one-argument form is unitless, so cc(0.1) is a constant
	 * 0.1 in Unit.ONE.
	 */
	private static ConstantCurve cc(double val) { return cc(val, Unit.ONE); }
	private static ConstantCurve cc(double val, Unit unit) { return new ConstantCurve(new UnitDouble(val, unit)); }

	/**
	 * Draws from the shared static generator; the result is not reproducible between runs, unlike
	 * the fixed seeds declared on the Props.
	 */
	public static long newSeed() {
		return theUtil.randomSeed(s_curveSeedGen);
	}


	/**
	 * The next profile in the inheritance chain, null for a root. getProperty follows these links
	 * until a profile's own map holds the key.
	 */
	private OccProfile d_parent;
	/**
	 * Map of property name to value.
	 */
	private Map<Object,Object> d_data;

	/**
	 * Create an OccProfile.
	 */
	public OccProfile() {
		this(null);
	}
	
	/**
	 * Create an OccProfile with the given parent.
	 */
	public OccProfile(OccProfile parent) {
		d_parent = parent;
		// Starts as a ListMap. remove turns a HashMap back into a ListMap once it holds fewer than
		// CROSSOVER_SIZE entries, and clone keeps whichever kind of map the source has.
		d_data = new ListMap<>();
	}

	@Override
	public OccProfile clone() {
		// super.clone is shallow, so the data map and parent link are shared until the map is
		// replaced below. The parent link stays shared, so the clone inherits from the same
		// profile.
		OccProfile clone = (OccProfile)super.clone();
		// The new map has the same entries, but the values themselves are still the objects held
		// by this profile.
		clone.d_data = (d_data instanceof HashMap) ? (new HashMap<Object,Object>(d_data)) : (new ListMap<Object,Object>(d_data));
		// This prop is mutable, so the clone gets its own copy.
		if (isDefinedLocally(PROP_RESTRICTED_COMPONENTS)){
			CompRestrictions cr = getProperty(PROP_RESTRICTED_COMPONENTS);
			// setIfNotDefault drops the entry instead if the copy equals the Prop's default. It
			// also fires a change event on the clone.
			clone.setIfNotDefault(PROP_RESTRICTED_COMPONENTS, cr.clone());
		}
		// Attractor restrictions are mutable as well.
		if (isDefinedLocally(PROP_ATTRACTOR_RESTRICTIONS)) {
			clone.setIfNotDefault(PROP_ATTRACTOR_RESTRICTIONS,
					getProperty(PROP_ATTRACTOR_RESTRICTIONS).clone());
		}
		return clone;
	}

	/**
	 * The undo snapshot is a clone, so later edits to this profile's map do not reach the
	 * snapshot.
	 */
	public Object getRestoreObj() {
		return clone();
	}

	public void restoreFrom(Object obj) {
		if(!(obj instanceof OccProfile)) {
			return;
		}
		OccProfile prof = (OccProfile)obj;
		// Takes over the snapshot's map object and parent link directly, then fires one change
		// event for the whole restore.
		d_data = prof.d_data;
		d_parent = prof.d_parent;
		changedEvt();
	}
	
	/**
	 * Set the profile's parent profile to be <code>parent</code>. This establishes
	 * a tree structure for profiles.
	 */
	public void setProfParent(OccProfile parent) {
		// Parents are compared by identity, and an event fires only when the reference actually
		// changes.
		if(d_parent!=parent) {
			d_parent = parent;
			changedEvt();
		}
	}
	
	/**
	 * Get the profile's parent profile.
	 */
	public OccProfile getProfParent() {
		return d_parent;
	}
	
	/**
	 * Remove any values stored directly equal to the default for this profile.
	 */
	private void clearDefaults() {
		// Compares only values stored in this profile's own map; each match is removed through
		// remove, firing an event and possibly shrinking the map. readObject calls this only on
		// root profiles, where removing such an entry leaves getProperty returning the same
		// default.
		for (IPropertySet.Prop<?> prop : getAllPropTypes()) {
			if (d_data.containsKey(prop.key) && Objects.equals(d_data.get(prop.key), prop.defVal)) {
				remove(prop);
			}
		}
	}

	private static List<IPropertySet.Prop<?>> getAllPropTypes() {
		// Reflects over the class on every call; ALL_PROPS caches the same list once.
		return IPropertySet.getAllDeclaredPublicStaticProps(OccProfile.class);
	}

	public static List<IsLocalProp<?>> getIsLocalTypes() {
		List<IPropertySet.Prop<?>> types = ALL_PROPS;
		// Builds one IsLocalProp per Prop in ALL_PROPS, in the same order.
		List<IsLocalProp<?>> local = new ArrayList<>(types.size());
		for (IPropertySet.Prop<?> prop : types) {
			local.add(new IsLocalProp(prop));
		}
		return local;
	}


	/**
	 * Custom serialization.
	 */
	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException {

		// Restores d_parent and d_data first. Each step below then upgrades data written before a
		// given format version, and the steps run in this order.
		in.defaultReadObject();

		// Before VER_0028 this value was a fraction with the opposite sense. Only a locally stored
		// constant curve is converted; for example, a stored 0.65 becomes (1 − 0.65) × 100 = 35 %.
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0028) && isDefinedLocally(PROP_CURR_DOOR_PREF)) { // In old the param had inverted values
			ICurve curve = getProperty(PROP_CURR_DOOR_PREF);
			if(curve instanceof ConstantCurve) {
				ConstantCurve cc = (ConstantCurve)curve;
				double val = cc.getMax().getValue(Unit.ONE);
				cc = new ConstantCurve(new UnitDouble((1 - val) * 100, NonSI.PERCENT));
				// A root stores the result unconditionally, while a child goes through
				// setIfNotDefault, which removes the entry when it equals the 35 % default.
				if(d_parent==null) {
					setProperty(PROP_CURR_DOOR_PREF, cc);
				}
				else {
					setIfNotDefault(PROP_CURR_DOOR_PREF, cc);
				}
			}
		}

		// Root profiles from before VER_0107 drop locally stored values that equal their defaults.
		if(d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0107)) {
			clearDefaults();
		}

		// Runs for every version: a raw Boolean under either key is wrapped in a one-value
		// InfiniteUrn so later getDominant calls see an urn. The VER_0124 step relies on this
		// having run first.
		Object[] checkProps = {PROP_CAN_USE_STAIRS.key, PROP_ASSIST.key};
		for (Object checkProp : checkProps) {
			Object val = d_data.get(checkProp);
			if (val instanceof Boolean) {
				val = new InfiniteUrn(new Boolean[]{(Boolean) val});
				d_data.put(checkProp, val);
			}
		}

		// Before VER_0104 comfort distance was a separate curve; it is removed and rewrapped as a
		// COMFORT_DIST Spacing. Here a child always stores the new value, while a root stores it
		// only when it differs from the default.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0104) && isDefinedLocally(PROP_COMFORT_DIST)) {
			ICurve cdist = remove(PROP_COMFORT_DIST);
			Spacing sval = new Spacing(SpacingType.COMFORT_DIST, cdist);
			if (d_parent != null) {
				setProperty(PROP_SPACING, sval);
			} else {
				setIfNotDefault(PROP_SPACING, sval);
			}
		}

		// Before VER_0116 the model urn held names, which legacyConvertAvatars turns into avatars.
		// A missing entry yields null and is left alone.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0116)) {
			@SuppressWarnings("unchecked")
			IUrn<String> names = (IUrn<String>)d_data.get(PROP_OCCMODEL.key);
			IUrn<IAvatar> avatars = legacyConvertAvatars(names);
			if (avatars != null) {
				d_data.put(PROP_OCCMODEL.key, avatars);
			}
		}

		// Root profiles from before VER_0109 with no local model list get twelve bundled avatars,
		// a different set from the fourteen in getDefaultAvatars.
		if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0109) && !isDefinedLocally(PROP_OCCMODEL)) {
			Collection<IAvatar> models = Arrays.asList(bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BWom0001"), bea("BWom0002"),
					bea("CMan0001"), bea("CMan0002"), bea("CMan0003"), bea("CMan0012"), bea("CWom0001"), bea("CWom0018"), bea("CWom0019"));
			setProperty(PROP_OCCMODEL, new Urn<>(models));
		}

		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0124)) {
			// Works on a clone of the effective restrictions, which may be inherited or the shared
			// default instance, so nothing is changed in place. The clone is stored only if
			// setProp ends up true.
			CompRestrictions restrictedComps = getProperty(PROP_RESTRICTED_COMPONENTS).clone();
			boolean setProp = false;
			// Convert the old stair flag into component restrictions, and let root
			// profiles use elevators based on behavior.

			if(isDefinedLocally(PROP_CAN_USE_STAIRS)) {
				setProp = true;
				// A locally stored stair flag of false becomes an empty accepting stair list in
				// NONE mode. A flag of true undoes a NONE mode by clearing listed stairs and
				// switching to an empty rejecting list in ALL mode.
				boolean useStairs = (Boolean) UrnUtil.getDominant(getProperty(PROP_CAN_USE_STAIRS));
				if(!useStairs) {
					restrictedComps.setTypeAccepted(restrictedComps.stairInfo, true);
					restrictedComps.setTypeMode(restrictedComps.stairInfo, CompRestrictions.Mode.NONE);
				}
				else {
					if (restrictedComps.getTypeMode(restrictedComps.stairInfo) == CompRestrictions.Mode.NONE) {
						restrictedComps.removeAll(EgressStair.class);
						restrictedComps.setTypeAccepted(restrictedComps.stairInfo, false);
						restrictedComps.setTypeMode(restrictedComps.stairInfo, CompRestrictions.Mode.ALL);
					}
				}
			}

			// Each root profile upgraded by this step gets elevators set to FROM_BEHAVIOR with
			// rejected false, whether or not it had a stair flag.
			if(getProfParent() == null) {
				setProp = true;
				restrictedComps.setTypeInfo(restrictedComps.elevatorInfo, CompRestrictions.Mode.FROM_BEHAVIOR, false);
			}
			if(setProp) {
				setProperty(PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}
		}

		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0140)) {
			// The old flag's dominant value falls back to the default urn of false when nothing is
			// stored, so every profile from before VER_0140 gets an explicit escalator preference.
			boolean walkOnEscalator = (Boolean) UrnUtil.getDominant(getProperty(PROP_WALK_ON_ESCALATORS));
			setProperty(PROP_ESCALATOR_PREF, walkOnEscalator ? new Urn<>(new EscalatorPreference[]{EscalatorPreference.WALK})
					: new Urn<>(new EscalatorPreference[]{EscalatorPreference.STAND_ANYWHERE}));
		}
	}

	/**
	 * A Urn is rebuilt from its unique names, one avatar per name. Any other urn keeps its
	 * weights, each moved onto the avatar built for its name. Null input returns null.
	 */
	public static IUrn<IAvatar> legacyConvertAvatars(IUrn<String> names) {
		if (names instanceof Urn) {
			List<String> nameList = new ArrayList<>();
			names.getUnique(nameList);
			List<IAvatar> avatarList = new ArrayList<>(nameList.size());
			for (String name : nameList) {
				avatarList.add(bea(name));
			}
			return new Urn<>(avatarList);
		}
		else if (names != null) {
			Map<String,Double> nameWeights = names.getWeights();
			Map<IAvatar,Double> avatarWeights = new HashMap<>(nameWeights.size());
			for (Map.Entry<String,Double> entry: nameWeights.entrySet()) {
				avatarWeights.put(bea(entry.getKey()), entry.getValue());
			}
			return UrnUtil.newUrn(avatarWeights);
		}
		return null;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		// Ignores options and returns the same shared static set every time.
		return PROP_TYPES;
	}
	
	@Override
	public Object getProperty(Object prop) {
		// Dispatches on the kind of key: the parent marker, a Prop, or an IsLocalProp query
		// answered with a Boolean. Any other key yields NOT_SUPPORTED.
		if(prop == PROP_PROF_PARENT) {
			return getProfParent();
		}
		else if(prop instanceof IPropertySet.Prop) {
			return getProperty((IPropertySet.Prop<?>) prop);
		}
		else if(prop instanceof IsLocalProp) {
			IPropertySet.Prop<?> propToTest = ((IsLocalProp<?>)prop).prop;
			return isDefinedLocally(propToTest);
		}
		else {
			return IPropertySet.NOT_SUPPORTED;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		// PROP_SHAPE has no map entry of its own. A new OccShape is built from the five effective
		// part values on each call, so changing the returned object has no effect until it is
		// passed back to setProperty.
		if(prop == PROP_SHAPE) {
			return (T)new OccShape(getProperty(PROP_VEHICLE_SHAPE), getProperty(PROP_DIAMETER),
					getProperty(PROP_GEOM_DIAMETER), getProperty(PROP_HEIGHT), getProperty(PROP_MIN_SQUEEZE_FACTOR_CONST));
		}

		// The nearest profile whose own map contains the key wins, even when the stored value is
		// null; for example, a child that stored a null vehicle shape hides a parent's shape. With
		// no hit anywhere in the chain, the Prop default is returned.
		for (OccProfile prof = this; prof != null; prof = prof.d_parent) {
			if (prof.d_data.containsKey(prop.key)) {
				return (T)prof.d_data.get(prop.key);
			}
		}
		return (T)prop.defVal;
	}
	public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
		// True when any one of the five parts is local, even if the other four are inherited.
		if(prop == PROP_SHAPE) {
			return isDefinedLocally(PROP_VEHICLE_SHAPE) || isDefinedLocally(PROP_DIAMETER) || isDefinedLocally(PROP_GEOM_DIAMETER) 
					|| isDefinedLocally(PROP_HEIGHT) || isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR_CONST);
		}
		return d_data.containsKey(prop.key);
	}
	public <T> T remove(IPropertySet.Prop<T> prop) {
		if(prop == PROP_SHAPE) {
			// The old shape is built before the five parts are removed, so the returned value is
			// the effective shape as it was before removal.
			T old = getProperty(prop);
			pauseUpdates();
			remove(PROP_VEHICLE_SHAPE);
			remove(PROP_DIAMETER);
			remove(PROP_GEOM_DIAMETER);
			remove(PROP_HEIGHT);
			remove(PROP_MIN_SQUEEZE_FACTOR_CONST);
			resumeUpdates();
			return old;
		}
		// Returns null both when the key is absent and when the stored value was null; only an
		// actual removal fires a change event.
		if (d_data.containsKey(prop.key)) {
			@SuppressWarnings("unchecked")
			T result = (T)d_data.remove(prop.key);
			// Below CROSSOVER_SIZE (5) entries, a HashMap is swapped for a ListMap with the same
			// entries; for example, dropping from 5 entries to 4 triggers the swap.
			if(d_data.size() < OccProfile.CROSSOVER_SIZE && d_data instanceof HashMap) {
				d_data = new ListMap<>(d_data);
			}
			changedEvt();
			return result;
		}
		return null;
	}
	public void removeAll() {
		// An empty map is left alone and fires no event; a HashMap is replaced by an empty ListMap
		// rather than cleared.
		if (!d_data.isEmpty()) {
			if (d_data instanceof HashMap) {
				d_data = new ListMap<>();
			}
			else {
				d_data.clear();
			}
			changedEvt();
		}
	}

	@Deprecated
	public UnitDouble getCurveVal(Prop<ICurve> prop, Random rand, long baseSeed) {
		return getDistVal(prop, rand, baseSeed);
	}
	
	@Deprecated
	public <T> T getBagVal(Prop<Urn<T>> prop, Random rand, long baseSeed) {
		return getDistVal(prop, rand, baseSeed);
	}
	

	/**
	 * Samples the effective value of prop with that Prop's declared seed through the static
	 * overload.
	 */
	public <T> T getDistVal(Prop<? extends IDistributedVal<T>> prop, Random rand, long baseSeed) {
		return getDistVal(getProperty(prop), prop.seed, rand, baseSeed);
	}
	
	public static <T> T getDistVal(IDistributedVal<T> distVal, long propSeed,
			Random rand, long baseSeed) {
		assert distVal != null;
		// XOR makes the draw depend on both the agent's base seed and the property; for example,
		// base 12 with prop seed 5 reseeds to 9. The Random is reseeded before every draw, so the
		// result does not depend on earlier draws, and one Random can serve many calls.
		long newSeed = baseSeed ^ propSeed;
		rand.setSeed(newSeed);
		return distVal.getValue(rand);
	}
	
	
	/**
	 * Reseeds the same way with PROP_SPACING's seed but samples the curve inside the Spacing.
	 * Whether the sample is a distance, a density or an area depends on the Spacing type, which
	 * SpacingType turns into a distance.
	 */
	public UnitDouble getSpacingVal(Random rand, long baseSeed) {
		Spacing spacing = getProperty(PROP_SPACING);
		assert spacing != null;
		long newSeed = baseSeed ^ PROP_SPACING.seed;
		rand.setSeed(newSeed);
		return spacing.val.getValue(rand);
	}
	

	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys other than the parent marker and Prop instances, IsLocalProp included, are ignored
		// and fire no event.
		if(property == PROP_PROF_PARENT) {
			setProfParent((OccProfile)value);
		}
		else if(property instanceof IPropertySet.Prop) {
			setProperty((IPropertySet.Prop<T>) property, value);
		}
	}
	/**
	 * Keeps the map sparse: a value equal to the default is removed rather than stored. In a child
	 * profile, that removal exposes the parent's value, not the default.
	 */
	public <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T value) {
		if (Objects.equals(prop.defVal, value)) {
			remove(prop);
			return;
		}
		setProperty(prop, value);
	}
	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// Matched by key, so any Prop object with PROP_SHAPE's key is treated as the shape. A
		// cylinder stores its three size values plus an explicit null vehicle shape, which masks a
		// parent's shape. A polygon stores its vehicle shape and removes the three size entries so
		// they inherit. Both store the squeeze factor.
		if (prop.key.equals(PROP_SHAPE.key)){
			OccShape shape = (OccShape)value;
			if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)){
				setProperty(PROP_DIAMETER, shape.shoulderWidth);
				setProperty(PROP_GEOM_DIAMETER, shape.geomShoulderWidth);
				setProperty(PROP_HEIGHT, shape.height);
				setProperty(PROP_VEHICLE_SHAPE, null);
			}
			else {
				setProperty(PROP_VEHICLE_SHAPE, shape.vehicleShape);
				remove(PROP_DIAMETER);
				remove(PROP_GEOM_DIAMETER);
				remove(PROP_HEIGHT);
			}
			setProperty(PROP_MIN_SQUEEZE_FACTOR_CONST, shape.minSqueezeFactor);
		}
		else {
			d_data.put(prop.key, value);
		}
		// Fires after every write, even if the value did not change; for PROP_SHAPE the nested
		// calls above have already fired their own events.
		changedEvt(prop);
	}
	

	/**
	 * Get the profile name.
	 */
	public String getName() {
		return getProperty(PROP_NAME);
	}

	/**
	 * Set the profile name.
	 * @param name new name for this profile.
	 */
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}

	public String toString() {
		return "OccProfile[name=" + getName() + "]";
	}

	/**
	 * Return the number of fields specifically defined in this profile.
	 */
	public int getNumLocal() { return d_data.size(); }

	/**
	 * Create an avatar for the bundled model with the given name.
	 */
	private static IAvatar bea(String name) {
		// The name fills both placeholders; for example, BMan0001 becomes
		// md5/BMan0001/BMan0001.bea.
		return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", name));
	}

	/**
	 * Returns a new list of fourteen bundled avatars each time; the default urn of PROP_OCCMODEL
	 * is built from it.
	 */
	public static Collection<IAvatar> getDefaultAvatars() {
		return Arrays.asList(bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BMan0012"),
				bea("BWom0001"), bea("BWom0002"), bea("BWom0011"), bea("CMan0001"), bea("CMan0002"), bea("CMan0003"),
				bea("CMan0012"), bea("CWom0001"), bea("CWom0018"), bea("CWom0019"));
	}

	/**
	 * A profile property with a seed for distributed values and a display name.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T> implements INamedProp {
		/**
		 * XORed with the agent's base seed before each draw; a seed of zero leaves the base seed
		 * unchanged.
		 */
		public final long seed;
		public final boolean geometric;
		/**
		 * When set, newDistConstant maps a NaN UnitDouble to a DisabledCurve.
		 */
		public final boolean canBeDisabled;
		public final String displayName;
		public final String description;

		public Prop(String name, T defVal, boolean geometric, String displayName) {
			this(name, 0L, defVal, geometric, displayName);
		}
		public Prop(String name, long seed, T defVal, boolean geometric, String displayName) {
			this(name, seed, defVal, geometric, displayName, false);
		}
		public Prop(String name, long seed, T defVal, boolean geometric, String displayName, boolean canBeDisabled) {
			this(name, seed, defVal, geometric, displayName, "", canBeDisabled);
		}
		public Prop(String name, long seed, T defVal, boolean geometric, String displayName, String description,
				boolean canBeDisabled) {
			super(name, defVal);
			this.seed = seed;
			this.geometric = geometric;
			this.displayName = displayName;
			this.description = description;
			this.canBeDisabled = canBeDisabled;
		}

		/**
		 * Decided by the type of the default value, so a Prop with a null default reports false.
		 */
		public boolean isDistributed() {
			return defVal instanceof IDistributedVal;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
			// Wraps one plain value in the same kind of distribution as the default: an urn
			// default gives a one-value Urn, and a curve default a constant curve. For example,
			// NaN metres on PROP_SOCIAL_DIST gives a DisabledCurve in metres. Other defaults
			// return null.
			if (defVal instanceof IUrn) {
				return new Urn<>(Collections.singleton(val));
			}
			if (defVal instanceof ICurve) {
				assert val instanceof UnitDouble;
				UnitDouble ud = (UnitDouble)val;
				return canBeDisabled && Double.isNaN(ud.getRawValue()) ? (IDistributedVal)new DisabledCurve(ud.getUnit())
						: (IDistributedVal)new ConstantCurve(ud);
			}
			return null;
		}

		@Override
		public String toString() {
			return "[OccProfile.Prop:" + key + "]";
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		public String getHtmlDescr() {
			// The shorter constructors leave the description empty.
			return guiUtil.encodeToHtmlLabel(description);
		}
	}

	/**
	 * Returns a property that indicates whether the given profile property
	 * is defined locally on the profile or not.
	 */
	public static class IsLocalProp<T> {
		/**
		 * Equality and hash follow the wrapped Prop, so a newly built IsLocalProp matches the one
		 * held in PROP_TYPES.
		 */
		public final IPropertySet.Prop<T> prop;
		
		/**
		 * Create a property.
		 */
		public IsLocalProp(IPropertySet.Prop<T> prop) {
			this.prop = prop;
		}
		public boolean equals(Object obj) {
			return obj instanceof IsLocalProp && ((IsLocalProp<?>)obj).prop.equals(prop);
		}
		public int hashCode() {
			return 157782591 + prop.hashCode();
		}
		public String toString() {
			return "[OccProfile.IsLocalProp:" + prop.key + "]";
		}
	}
	
	/**
	 * Each constant holds a function that turns an agent's sampled spacing value into a comfort
	 * distance in metres; COMFORT_DIST returns the sample unchanged.
	 */
	public enum SpacingType {
		COMFORT_DIST(
				Intl.intl("Comfort Distance"),
				(agent, rnd) -> agent.getProfile().getSpacingVal(rnd, agent.getProfileSeed())
		),
		DENSITY(
				Intl.intl("From Queue Density"),
				(agent, rnd) -> {
					// The radius is half a sampled shoulder width. The spacing draw then reseeds
					// the same Random, so its value does not depend on this draw, and the sample
					// is read as agents per square metre.
					UnitDouble radius = ((UnitDouble)agent.calcDistributedProfileVal(PROP_DIAMETER, rnd)).scale(0.5);
					UnitDouble density = agent.getProfile().getSpacingVal(rnd, agent.getProfileSeed());
					// meters from edge-to-edge
					double cd = getComfortDistanceFromDensity(density.getValue(Unit.ONE.divide(SI.METER.pow(2))), radius.getValue(SI.METER));
					return new UnitDouble(cd, SI.METER);
				}
		),
		AREA(
				Intl.intl("From Queue Area"),
				(agent, rnd) -> {
					UnitDouble radius = ((UnitDouble)agent.calcDistributedProfileVal(PROP_DIAMETER, rnd)).scale(0.5);
					UnitDouble area = agent.getProfile().getSpacingVal(rnd, agent.getProfileSeed());
					// The sample is an area per agent in square metres, inverted into a density;
					// for example, 0.25 m² becomes 4 per m². It is then handled as DENSITY is.
					double cd = getComfortDistanceFromDensity(1/area.getValue(SI.METER.pow(2)), radius.getValue(SI.METER));
					return new UnitDouble(cd, SI.METER);
				}
		);
		public final String desc;
		public final BiFunction<EgressAgent,Random,UnitDouble> getComfortDist;
		private SpacingType(String desc, BiFunction<EgressAgent,Random,UnitDouble> gcd) {
			this.desc = desc;
			this.getComfortDist = gcd;
		}
	}
	/**
	 * Takes the centre spacing of a hexagonal packing at density d, 2/(√d·12^¼), subtracts two
	 * radii to get the gap between bodies, and floors the result at 0. With d = 1 and r = 0.2279
	 * m, 2/1.861 = 1.075 minus 0.456 gives about 0.62 m. With d = 9 the gap would be negative, so
	 * 0 is returned.
	 */
	public static double getComfortDistanceFromDensity(double d, double r) {
		return Math.max(2/(Math.sqrt(d) * Math.pow(12, 1./4)) - 2*r, 0);
	}
	
	/**
	 * Pairs a SpacingType with the curve sampled for it; two spacings are equal only with the same
	 * type and equal curves.
	 */
	public static class Spacing implements Serializable {
		static final long serialVersionUID = 1L;
		public final SpacingType type;
		public final ICurve val;
		public Spacing(SpacingType type, ICurve val) {
			super();
			this.type = type;
			this.val = val;
		}
		public boolean equals(Object o) {
			return o == this || o instanceof Spacing && ((Spacing)o).type == type && ((Spacing)o).val.equals(val);
		}
		public int hashCode() {
			return 0xa234ff3e ^ Objects.hash(type, val);
		}
		public String toString() { 
			String desc = type.desc;
			return String.format("%s=%s", desc, val.toString());
		}
	}
	
	/**
	 * Both fields and class are final; equality covers all four fields, so a config built from
	 * equal data compares equal to the property default.
	 */
	public static final class SpeedInSmokeConfig implements Serializable {
		private static final long serialVersionUID = 1L;

		public final SpeedInSmoke.Mode mode;
		public final UnitDouble customFuncVisThreshold;
		public final SpeedInSmoke.FuncType customFuncVisType;
		public final IFunction1d customFuncVis;
		public SpeedInSmokeConfig(SpeedInSmoke.Mode mode, UnitDouble customFuncVisThreshold,
			SpeedInSmoke.FuncType customFuncVisType, IFunction1d customFuncVis) 
		{
			this.mode = mode;
			this.customFuncVisThreshold = customFuncVisThreshold;
			this.customFuncVisType = customFuncVisType;
			this.customFuncVis = customFuncVis;
		}
		public SpeedInSmokeConfig(SpeedInSmoke.Data interop) {
			this.mode = interop.mode;
			this.customFuncVisThreshold = interop.customFuncVisThreshold;
			this.customFuncVisType = interop.customFuncVisType;
			// The custom visibility function is converted into a PiecewiseFunction1d, and a null
			// function stays null.
			this.customFuncVis = interop.customFuncVis != null ? 
					PiecewiseFunction1d.newFunction(interop.customFuncVis) : null;
		}
		@Override
		public int hashCode() {
			return Objects.hash(customFuncVis, customFuncVisThreshold,
				customFuncVisType, mode);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			SpeedInSmokeConfig other = (SpeedInSmokeConfig)obj;
			return Objects.equals(customFuncVis, other.customFuncVis)
				&& Objects.equals(customFuncVisThreshold, other.customFuncVisThreshold)
				&& customFuncVisType == other.customFuncVisType
				&& mode == other.mode;
		}
		@Override
		public String toString() {
			return "SpeedInSmokeConfig [mode=" + mode + ", customFuncVisThreshold=" + customFuncVisThreshold
					+ ", customFuncVisType=" + customFuncVisType + ", customFuncVis=" + customFuncVis + "]";
		}
	}

	/**
	 * Encapsulates and aggregates a number of occupant shape properties.
	 *
	 * See OccProfile#PROP_SHAPE.
	 */
	public static class OccShape implements Serializable, IRestorable, Cloneable{
		static final long serialVersionUID = 1L;
		public VehicleShape vehicleShape;
		public ICurve shoulderWidth;
		public UnitDouble geomShoulderWidth;
		public Double minSqueezeFactor;
		public ICurve height;
		/**
		 * Fixed at construction: POLYGON when a vehicle shape was given, CYLINDER when it was
		 * null. Later assignments to vehicleShape do not change it.
		 */
		public final VehicleShape.ShapeType type; //set on creation from whether a vehicle shape is given

		public OccShape(final VehicleShape vehicleShape, final ICurve shoulderWidth, final UnitDouble geomShoulderWidth, final ICurve height, final Double minSqueezeFactor){
			this.vehicleShape = vehicleShape;
			this.shoulderWidth = shoulderWidth;
			this.geomShoulderWidth = geomShoulderWidth;
			this.height = height;
			this.minSqueezeFactor = minSqueezeFactor;
			this.type = (vehicleShape == null) ? VehicleShape.ShapeType.CYLINDER : VehicleShape.ShapeType.POLYGON;
		}

		/**
		 * Hashes only the fields that equals compares for this shape's type, which keeps the two
		 * consistent.
		 */
		public int hashCode() {
			int hash = 1018420;
			switch (type) {
				case CYLINDER:
					hash += Objects.hash(shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
					break;
				case POLYGON:
					hash += Objects.hash(vehicleShape, minSqueezeFactor);
					break;
				default:
					break;
			}
			return hash;
		}

		public boolean equals(Object other) {
			if(other == this) {
				return true;
			}

			if(!(other instanceof OccShape)) {
				return false;
			}

			OccShape otherShape = (OccShape)other;

			// Shapes of different types never match. The squeeze factor is compared for both
			// types, then only the fields used by that type, so a polygon's leftover size fields
			// are ignored.
			if(this.type != otherShape.type) {
				return false;
			}

			if(!Objects.equals(minSqueezeFactor, otherShape.minSqueezeFactor)) {
				return false;
			}

			switch(this.type) {
				case CYLINDER:
					return this.shoulderWidth.equals(otherShape.shoulderWidth) && Objects.equals(this.geomShoulderWidth, otherShape.geomShoulderWidth) && this.height.equals(otherShape.height);
				case POLYGON:
					return Objects.equals(this.vehicleShape, otherShape.vehicleShape);
				default:
					return false;
			}
		}

		public void restoreFrom(Object obj) {
			if(!(obj instanceof OccShape)) {
				return;
			}

			OccShape vs = (OccShape)obj;

			// Copies the five value fields but not type, which keeps the value set at
			// construction.
			this.vehicleShape = vs.vehicleShape;
			this.shoulderWidth = vs.shoulderWidth;
			this.geomShoulderWidth = vs.geomShoulderWidth;
			this.height = vs.height;
			this.minSqueezeFactor = vs.minSqueezeFactor;
		}

		public Object getRestoreObj() {
			return this.clone();
		}

		public OccShape clone() {
			// Only the vehicle shape is copied; the curves, width and factor are shared with this
			// shape.
			VehicleShape newVS = vehicleShape != null ? vehicleShape.clone() : null;
			OccShape clone = new OccShape(newVS, shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
			return clone;
		}

		/**
		 * A cylinder reports the largest value its shoulder-width curve can take, and a polygon
		 * reports VehicleBody.computeRadius of its pivot and body points, in metres.
		 */
		public UnitDouble getWidth() {
			if(type.equals(VehicleShape.ShapeType.CYLINDER)) {
				return shoulderWidth.getMax();
			}
			else if(type.equals(VehicleShape.ShapeType.POLYGON)){
				double w = VehicleBody.computeRadius(vehicleShape.getProperty(VehicleShape.PROP_PIVOT), vehicleShape.getBodyPoints());
				return new UnitDouble(w, SI.METER);
			}
			else {
				return null;
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> prop) {
		// Empty for props of other classes, such as ProfileFunctionProp, which carry no seed or
		// display data of this class.
		return prop instanceof Prop ? Optional.of((Prop<T>) prop) : Optional.empty();
	}

	/**
	 * Linear speed-density curve from full speed at a density of 0.55 down to <code>ymin</code>.
	 */
	public static IFunction1d getSFPEFundamentalCurve(double ymin) {
		// Draws a line through (0.55, 1.0) with slope m, and xmin is where that line reaches ymin.
		// For ymin = 0.15, b = 1 + 0.3116 × 0.55 ≈ 1.171 and xmin = (0.15 − 1.171)/(−0.3116) ≈
		// 3.28. The result has two points, (0.55, 1.0) and (3.28, 0.15), with x in the same unit
		// code as the Density axis.
		double a = 0.266;
		double m = -0.31158486587794304;
		double b = 1.0 - m * 0.55;
		double xmin = (ymin - b) / m;
		double[] x = {0.55, xmin};
		double[] y = {1.0, ymin};
		PiecewiseFunction1d.Entry[] entries = {
				new PiecewiseFunction1d.Entry(SIUS.newud(x[0], 3), new UnitDouble(y[0], Unit.ONE)),
				new PiecewiseFunction1d.Entry(SIUS.newud(x[1], 3), new UnitDouble(y[1], Unit.ONE))};
		return new PiecewiseFunction1d(entries);
	}

	/**
	 * Says which attractors an occupant may use: ALL and NONE ignore the set, while FROM_LIST
	 * treats it as a reject list or an accept list depending on rejected.
	 */
	public static class AttractorRestrictions implements Serializable, Cloneable, IDirectDependent<MerlinData>, ICyclicSurrogate {
		static final long serialVersionUID = 1L;

		public enum Mode {
			ALL(Intl.intl("All"), Intl.intl("Allow all components to be used."),
					ar -> Filters.acceptAll()),
			NONE(Intl.intl("None"), Intl.intl("Allow no components to be used."),
					ar -> Filters.rejectAll()),
			/**
			 * Builds a filter from the set at call time and formats as Accept or Reject followed
			 * by the names, or None when the set is empty.
			 */
			FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed components from a list."),
					ar -> ar.rejected ? Filters.reject(ar.attractors) : Filters.accept(ar.attractors),
					ar -> ar.rejected ? String.format(Intl.intl("Reject: %s"), formatObjNames(ar.attractors, Intl.intl("None")))
									 : String.format(Intl.intl("Accept: %s") , formatObjNames(ar.attractors, Intl.intl("None"))));

			public final String name;
			public final String desc;
			public final Function<AttractorRestrictions,Predicate<Attractor>> getFilter;
			public final Function<AttractorRestrictions,String> format;

			/**
			 * Modes given no formatter display just their name.
			 */
			Mode(final String name, final String desc, final Function<AttractorRestrictions,Predicate<Attractor>> getFilter) {
				this(name, desc, getFilter, ar -> name);
			}

			Mode(final String name, final String desc, final Function<AttractorRestrictions,Predicate<Attractor>> getFilter, 
				final Function<AttractorRestrictions, String> format)
			{
				this.name = name;
				this.desc = desc;
				this.getFilter = getFilter;
				this.format = format;
			}
		}

		public Mode mode;
		public final boolean rejected;
		public Set<Attractor> attractors;

		public AttractorRestrictions(Mode mode, boolean rejected, Set<Attractor> attractors) {
			this.mode = mode;
			this.rejected = rejected;
			this.attractors = attractors;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			AttractorRestrictions ar = (AttractorRestrictions)obj;
			return ar.mode == mode && ar.rejected == rejected && ar.attractors.equals(attractors);
		}

		public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			if (obj == this) return true;
			if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			AttractorRestrictions ar = (AttractorRestrictions)obj;
			// Same test as equals, except the attractor sets are compared through
			// surrogateSetsEqual with comparedSet passed along for cyclic comparisons.
			return ar.mode == mode && ar.rejected == rejected && theUtil.surrogateSetsEqual(ar.attractors, attractors, comparedSet);
		}

		@Override
		public int hashCode() {
			return 0x9af73832 ^ Objects.hash(mode, rejected, attractors);
		}

		@Override
		public AttractorRestrictions clone() {
			try {
				// Shallow: the clone shares the attractor set, which replaceDependency copies
				// before changing.
				return (AttractorRestrictions)super.clone();
			}
			catch(CloneNotSupportedException e) {
				assert false;
				return null;
			}
		}

		public Predicate<Attractor> getFilter() {
			// Asks the current mode for a predicate, so the filter reflects the set and flag as
			// they are at this moment.
			return mode.getFilter.apply(this);
		}

		public void takeDepSnapshot(DepList deps) {
			deps.add(DLink.WEAK, attractors);
		}

		@Override
		public void replaceDependency(MerlinData md, Object old, Object replacement) {
			// Copies the set before editing, so clones still sharing the old set are unaffected.
			// When the last attractor goes, an empty reject list becomes ALL and an empty accept
			// list becomes NONE.
			if (attractors.contains(old)) {
				attractors = new LinkedIdentityHashSet<>(attractors);
				attractors.remove(old);
				if (replacement != null) {
					attractors.add((Attractor) replacement);
				}
				if (attractors.isEmpty()) {
					if (rejected) {
						mode = Mode.ALL;
					}
					else {
						mode = Mode.NONE;
					}
				}
			}
		}

		@Override
		public String toString() {
			return mode.format.apply(this);
		}
	}

	/**
	 * For each component type, an info holds a rejected flag and a mode. comps is one list of
	 * named components across all types. For a type whose info is rejected it acts as a reject
	 * list, otherwise as an accept list.
	 */
	public static class CompRestrictions implements Serializable, Cloneable, IDirectDependent<MerlinData>, ISurrogate {
		static final long serialVersionUID = 1L;

		private static final Predicate<EgressStair> isEscalator = stair -> stair.isEscalator();
		private static final Predicate<EgressCorridor> isMovingWalkway = ramp -> ramp.isMovingWalkway();

		public final Set<IMerlinObj> comps;

		public CompRestrictionsInfo roomInfo;
		public CompRestrictionsInfo doorInfo;
		public CompRestrictionsInfo stairInfo;
		public CompRestrictionsInfo escalatorInfo;
		public CompRestrictionsInfo rampInfo;
		public CompRestrictionsInfo movingWalkwayInfo;
		public CompRestrictionsInfo elevatorInfo;

		/**
		 * Every type starts rejected with mode ALL and an empty list, so no component is refused.
		 */
		public CompRestrictions() {
			this(new HashSet<IMerlinObj>(), new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL),
					new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL),
					new CompRestrictionsInfo(true, Mode.ALL), new CompRestrictionsInfo(true, Mode.ALL));
		}

		/**
		 * The door info comes before the room info in this parameter list, and clone passes them
		 * in that order.
		 */
		public CompRestrictions(Set<IMerlinObj> comps, CompRestrictionsInfo doorInfo, CompRestrictionsInfo roomInfo,
								CompRestrictionsInfo stairInfo, CompRestrictionsInfo escalatorInfo, CompRestrictionsInfo rampInfo,
								CompRestrictionsInfo movingWalkwayInfo, CompRestrictionsInfo elevatorInfo) {
			this.comps = comps;
			this.doorInfo = doorInfo;
			this.roomInfo = roomInfo;
			this.stairInfo = stairInfo;
			this.escalatorInfo = escalatorInfo;
			this.rampInfo = rampInfo;
			this.movingWalkwayInfo = movingWalkwayInfo;
			this.elevatorInfo = elevatorInfo;
		}
		/**
		 * escalatorInfo and movingWalkwayInfo are not set when reading older versions.
		 * Then escalatorInfo gets initialized the same as stairInfo and movingWalkwayInfo the same as rampInfo.
		 * @serial
		 */
		private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {

			in.defaultReadObject();
			// A new info is built rather than sharing the stair or ramp object, so later edits
			// stay per type.
			if (escalatorInfo == null) {
				escalatorInfo = new CompRestrictionsInfo(stairInfo.rejected, stairInfo.mode);
			}
			if (movingWalkwayInfo == null) {
				movingWalkwayInfo = new CompRestrictionsInfo(rampInfo.rejected, rampInfo.mode);
			}
		}

		/**
		 * An object is accepted exactly when its type's accept flag equals whether it is listed.
		 * Under a rejecting stair info, a listed stair is refused and an unlisted one allowed.
		 * Mode plays no part here except for the escalator direction modes.
		 */
		public boolean isAccepted(IMerlinObj obj) {
			final CompRestrictionsInfo info = getTypeInfo(obj);
			boolean typeAccepted = isTypeAccepted(info);
			// In UP_ONLY or DOWN_ONLY, each orientation test flips typeAccepted. With an accepting
			// escalator info and UP_ONLY, an unlisted up escalator flips to false and is accepted,
			// while a down one stays true and is refused. An escalator with neither orientation is
			// flipped once more.
			if (obj instanceof EgressStair && ((EgressStair)obj).isEscalator() &&(escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY)) {
				if(escalatorInfo.mode == Mode.UP_ONLY) {
					typeAccepted = typeAccepted ^ ((EgressStair) obj).isOrientedUp();
				}
				if(escalatorInfo.mode == Mode.DOWN_ONLY) {
					typeAccepted = typeAccepted ^ ((EgressStair) obj).isOrientedDown();
				}
				if(!((EgressStair) obj).isOrientedDown() && !((EgressStair) obj).isOrientedUp()) {
					typeAccepted = !typeAccepted;
				}
			}
			return (typeAccepted && comps.contains(obj)) || (!typeAccepted && !comps.contains(obj));
		}

		public void accept(IMerlinObj obj) {
			add(obj, true);
		}

		public void reject(IMerlinObj obj) {
			add(obj, false);
		}

		/**
		 * Does nothing if the object already has the wanted state. Otherwise it is listed when the
		 * wish matches the type flag, which also switches that type to FROM_LIST, and unlisted
		 * when it does not; for example, rejecting a door under a rejecting door info lists it.
		 */
		private void add(IMerlinObj obj, boolean accept) {
			if (accept == isAccepted(obj)) {
				return;
			}
			final CompRestrictionsInfo info = getTypeInfo(obj);
			boolean typeAccepted = isTypeAccepted(info);
			if (accept == typeAccepted) {
				comps.add(obj);
				setTypeMode(info, Mode.FROM_LIST);
			} else {
				comps.remove(obj);
			}
		}
		public void setTypeAccepted(CompRestrictionsInfo info, boolean accepting) {
			info.rejected = !accepting;
		}

		public void setTypeMode(CompRestrictionsInfo info, Mode mode) {
			info.mode = mode;
		}
		public void setTypeInfo(CompRestrictionsInfo info, Mode mode, boolean rejected) {
			info.mode = mode;
			info.rejected = rejected;
		}

		public boolean isTypeAccepted(CompRestrictionsInfo info) {
			return !info.rejected;
		}

		public Mode getTypeMode(CompRestrictionsInfo info) {
			return info.mode;
		}

		/**
		 * Matches the exact class, so a subclass of one of these types gets no info: the assert
		 * fires when enabled, and null is returned otherwise. Stairs split into escalators and
		 * stairs, corridors into moving walkways and ramps.
		 */
		public CompRestrictionsInfo getTypeInfo(IMerlinObj obj) {
			if (obj.getClass() == EgressDoor.class) {
				return doorInfo;
			} else if (obj.getClass() == EgressRoom.class) {
				return roomInfo;
			} else if (obj.getClass() == EgressStair.class) {
				if(isEscalator.test((EgressStair)obj)) {
					return escalatorInfo;
				}
				else {
					return stairInfo;
				}
			} else if (obj.getClass() == EgressCorridor.class) {
				if(!isMovingWalkway.test((EgressCorridor)obj)) {
					return rampInfo;
				}
				else {
					return movingWalkwayInfo;
				}
			} else if (obj.getClass() == Elevator.class) {
				return elevatorInfo;
			}
			else {
				assert false;
				return null;
			}
		}

		/**
		 * Builds a new set and new info objects, so edits to the clone do not reach this object;
		 * the listed components themselves are shared.
		 */
		public CompRestrictions clone() {
			return new CompRestrictions(new HashSet<>(comps), doorInfo.clone(), roomInfo.clone(), stairInfo.clone(), escalatorInfo.clone(),
					rampInfo.clone(), movingWalkwayInfo.clone(), elevatorInfo.clone());
		}

		@SuppressWarnings("unchecked")
		public <T extends IMerlinObj> Set<T> getObjs(Class<T> clazz) {
			Set<T> objs = new HashSet<>();
			for (IMerlinObj obj : comps) {
				if (clazz.isInstance(obj)) {
					objs.add((T) obj);
				}
			}
			return objs;
		}

		public void addAll(Set<? extends IMerlinObj> objs){
			comps.addAll(objs);
		}

		/**
		 * Matches are collected first and removed afterwards, because removing from the HashSet
		 * while iterating it would break the loop.
		 */
		public void removeAll(Class clazz) {
			Set<IMerlinObj> toRemove = new HashSet<>();
			for (IMerlinObj acomp : comps) {
				if (clazz.isInstance(acomp)) {
					toRemove.add(acomp);
				}
			}
			comps.removeAll(toRemove);
		}

		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}

			if (other == null || this.getClass() != other.getClass()) {
				return false;
			}
			CompRestrictions otherRest = (CompRestrictions) other;

			return comps.equals(otherRest.comps) && compareRestrictions(otherRest);
		}

		public boolean surrogateEquals(Object other){
			if (other == this) {
				return true;
			}

			if (other == null || this.getClass() != other.getClass()) {
				return false;
			}
			CompRestrictions otherRest = (CompRestrictions) other;

			// Same as equals, except the component sets are compared with surrogateSetsEqual
			// instead of Set.equals.
			return theUtil.surrogateSetsEqual(comps, otherRest.comps) && compareRestrictions(otherRest);
		}

		private boolean compareRestrictions(CompRestrictions otherRest) {
			return otherRest.roomInfo.equals(roomInfo) && otherRest.doorInfo.equals(doorInfo) && otherRest.stairInfo.equals(stairInfo) && otherRest.rampInfo.equals(rampInfo)
					&& otherRest.movingWalkwayInfo.equals(movingWalkwayInfo) && otherRest.escalatorInfo.equals(escalatorInfo)
					&& otherRest.elevatorInfo.equals(elevatorInfo);
		}

		// returns the rejected objects of type clazz

		public <T extends IMerlinObj> Set<T> getRejected(final Class<T> clazz, final Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
			return getRejected(clazz, root, cr, Predicates.alwaysTrue(), false);
		}
		public <T extends IMerlinObj> Set<T> getRejected(final Class<T> clazz, final Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr,
					final Predicate<IMerlinObj> filter, boolean alwaysAddToList) {
			return get(clazz, root, filter, false, cr, alwaysAddToList);
		}

		// returns all objects of type clazz present in the profile sim, except those rejected
		public <T extends IMerlinObj> Set<T> getAccepted(final Class<T> clazz, final Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
			return getAccepted(clazz, root, cr, Predicates.alwaysTrue(), false);
		}
		public <T extends IMerlinObj> Set<T> getAccepted(final Class<T> clazz, final Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr,
				final Predicate<IMerlinObj> filter, boolean alwaysAddToList) {
			return get(clazz, root, filter, true, cr, alwaysAddToList);
		}

		private <T extends IMerlinObj> Set<T> get(final Class<T> clazz, final Composite<? extends IMerlinObj> root, final Predicate<IMerlinObj> filter, final boolean accept,
				CompRestrictionsInfo cr, boolean alwaysAddToList) {
			Set<T> objs = getObjs(clazz);
			// When the type flag already matches the side asked for and no full list is forced,
			// the listed components of the class are the answer. Otherwise the answer is every
			// object of the class under root minus the listed ones; for example, getAccepted under
			// a rejecting door info returns all doors except those listed.
			if (isTypeAccepted(cr) == accept && !alwaysAddToList) {
				return theUtil.filter(objs, filter);
			}

			Set<T> allObjs = new HashSet<>(root.flatten(clazz));
			// Start from all objects of the class and remove the listed ones.
			// Stairs and escalators share a class, as do ramps and moving walkways, so split those first.

			// for the stair info, leave out the escalators
			if(clazz == EgressStair.class && cr == stairInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(isEscalator.test((EgressStair)obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}

			// for the escalator info, leave out the stairs
			if(clazz == EgressStair.class && cr == escalatorInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(!isEscalator.test((EgressStair)obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}

			// for the ramp info, leave out the moving walkways
			if(clazz == EgressCorridor.class && cr == rampInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(isMovingWalkway.test((EgressCorridor)obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}

			// for the moving walkway info, leave out the ramps
			if(clazz == EgressCorridor.class && cr == movingWalkwayInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for(T obj : allObjs) {
					if(!isMovingWalkway.test((EgressCorridor)obj)) {
						list.add(obj);
					}
				}
				allObjs.removeAll(list);
			}

			allObjs.removeAll(objs);
			return theUtil.filter(allObjs, filter);
		}

		public Set<IMerlinObj> getAllRejected(MerlinData md) {
			Set<IMerlinObj> allRejected = new HashSet<>();
			CompRestrictions cr = this;
			// For directional escalator modes, the escalator set is always computed as all
			// escalators minus the listed ones, and is then trimmed below.
			final boolean alwaysAddEscalatorsToList = escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY;
			allRejected.addAll(getRejected(EgressRoom.class, md.floors, cr.roomInfo));
			allRejected.addAll(getRejected(EgressDoor.class, md.floors, cr.doorInfo));
			// Stairs and escalators are both fetched as EgressStair, and ramps and walkways as
			// EgressCorridor. The filters keep each call to its own subtype, and the corridor
			// filters also drop any EgressStair the lookup returns.
			allRejected.addAll(getRejected(EgressStair.class, md.floors, cr.stairInfo, stair -> !((EgressStair)stair).isEscalator(), false));
			allRejected.addAll(getRejected(EgressStair.class, md.floors, cr.escalatorInfo, stair -> ((EgressStair)stair).isEscalator(), alwaysAddEscalatorsToList));
			allRejected.addAll(getRejected(EgressCorridor.class, md.floors, cr.rampInfo, candidate -> !(candidate instanceof EgressStair) && !((EgressCorridor)candidate).isMovingWalkway(), false));
			allRejected.addAll(getRejected(EgressCorridor.class, md.floors, cr.movingWalkwayInfo, candidate -> !(candidate instanceof EgressStair) && ((EgressCorridor)candidate).isMovingWalkway(), false));
			allRejected.addAll(getRejected(Elevator.class, md.elevators, cr.elevatorInfo));

			if(escalatorInfo.mode != Mode.UP_ONLY && escalatorInfo.mode != Mode.DOWN_ONLY) {
				return allRejected;
			}
			// This whole enchilada only happens when escalator mode is set to uni directional movement

			Set<IMerlinObj> finalRejected = new HashSet<>();
			// filter the rejected list for up/down escalators
			for(IMerlinObj comp : allRejected) {
				// Non-escalators pass through. An escalator stays rejected if it has no
				// orientation or runs against the chosen direction; for example, under UP_ONLY a
				// down escalator is kept and an up one dropped.
				if(comp instanceof EgressStair && ((EgressStair) comp).isEscalator()) {
					if(!((EgressStair) comp).isOrientedUp() && !((EgressStair) comp).isOrientedDown()){
						finalRejected.add(comp);
					}
					if(escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair) comp).isOrientedDown()) {
						finalRejected.add(comp);
					}
					if(escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair) comp).isOrientedUp()) {
						finalRejected.add(comp);
					}
				}
				else {
					finalRejected.add(comp);
				}

			}

			return finalRejected;
		}

		public Set<IMerlinObj> getAllAccepted(MerlinData md) {
			Set<IMerlinObj> allAccepted = new HashSet<>();
			CompRestrictions cr = this;
			final boolean alwaysAddToList = escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY;
			allAccepted.addAll(getAccepted(EgressRoom.class, md.floors,  cr.roomInfo));
			allAccepted.addAll(getAccepted(EgressDoor.class, md.floors,  cr.doorInfo));
			allAccepted.addAll(getAccepted(EgressStair.class, md.floors, cr.stairInfo, stair -> !((EgressStair)stair).isEscalator(), false));
			allAccepted.addAll(getAccepted(EgressStair.class, md.floors, cr.escalatorInfo, stair -> ((EgressStair) stair).isEscalator(), alwaysAddToList));
			allAccepted.addAll(getAccepted(EgressCorridor.class, md.floors, cr.rampInfo, candidate -> !(candidate instanceof EgressStair) && !((EgressCorridor)candidate).isMovingWalkway(), false));
			allAccepted.addAll(getAccepted(EgressCorridor.class, md.floors, cr.movingWalkwayInfo, candidate -> !(candidate instanceof EgressStair) && ((EgressCorridor) candidate).isMovingWalkway(), false));
			allAccepted.addAll(getAccepted(Elevator.class, md.elevators, cr.elevatorInfo));

			if(escalatorInfo.mode != Mode.DOWN_ONLY && escalatorInfo.mode != Mode.UP_ONLY) {
				return allAccepted;
			}
			// This whole enchilada only happens when escalator mode is set to uni directional movement

			Set<IMerlinObj> finalAccepted = new HashSet<>();
			// filter the accepted list for up/down escalators
			for(IMerlinObj comp : allAccepted) {
				// Only escalators running the chosen direction stay accepted; one with no
				// orientation is dropped.
				if(comp instanceof EgressStair && ((EgressStair) comp).isEscalator()) {
					if (escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair) comp).isOrientedUp()) {
						finalAccepted.add(comp);
					}
					if (escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair) comp).isOrientedDown()) {
						finalAccepted.add(comp);
					}
				}
				else {
					finalAccepted.add(comp);
				}

			}

			return finalAccepted;
		}

		/**
		 * In this class UP_ONLY and DOWN_ONLY are read only from escalatorInfo; readObject sets
		 * FROM_BEHAVIOR on elevators.
		 */
		public enum Mode {
			ALL(Intl.intl("All"), Intl.intl("Allow all components to be used.")),
			NONE(Intl.intl("None"), Intl.intl("Allow no components to be used.")),
			FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed components from a list.")),
			UP_ONLY(Intl.intl("Up Only"), Intl.intl("Only allow components that move occupants up.")),
			DOWN_ONLY(Intl.intl("Down Only"), Intl.intl("Only allow components that move occupants down.")),
			FROM_BEHAVIOR(Intl.intl("Based on Behavior"), Intl.intl("Only use elevators if part of a \"Goto Elevator\" behavior action."));

			public final String name;
			public final String desc;
			Mode(String name, String desc) {
				this.name = name;
				this.desc = desc;
			}
		}

		/**
		 * A mutable pair whose no-argument form gives rejected true with ALL, the same as each
		 * type in a new CompRestrictions.
		 */
		public static class CompRestrictionsInfo implements Serializable, Cloneable {
			static final long serialVersionUID = 1L;
			public boolean rejected;
			public Mode mode;

			public CompRestrictionsInfo() {
				this(true, Mode.ALL);
			}
			public CompRestrictionsInfo(boolean rejected, Mode mode) {
				this.rejected = rejected;
				this.mode = mode;
			}

			public CompRestrictionsInfo clone() {
				return new CompRestrictionsInfo(rejected, mode);
			}
			@Override
			public boolean equals(Object other) {
				if (!(other instanceof CompRestrictionsInfo)) {
					return false;
				}
				return rejected == ((CompRestrictionsInfo) other).rejected && mode == ((CompRestrictionsInfo) other).mode;
			}

			@Override
			public int hashCode() {
				return mode.hashCode() + (rejected ? 1 : 0);
			}
		}

		/**
		 * Checks exact class membership, so a subclass of an allowed type does not qualify.
		 */
		public static boolean isAcceptableType(Class<? extends ICompElement> clazz) {
			List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
			return allowedClasses.contains(clazz);
		}

		public static Class<?>[] getAllowedClasses() {
			return new Class<?>[]{
					EgressDoor.class,
					EgressRoom.class,
					EgressStair.class,
					EgressCorridor.class,
					Elevator.class
			};
		}

		/**
		 * Returns true for an empty selection; any selected object whose exact class is not
		 * allowed makes it false.
		 */
		public static boolean allAcceptableTypes(MerlinSelectionModel sel) {
			List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
			for (IMerlinObj obj : sel.flatten(IMerlinObj.class)) {
				if (!allowedClasses.contains(obj.getClass())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Leaves out the escalator and moving-walkway infos. Equal objects still hash alike
		 * because equals compares everything this hash uses.
		 */
		public int hashCode() {
			return comps.hashCode() + doorInfo.hashCode() + roomInfo.hashCode() + stairInfo.hashCode() + rampInfo.hashCode() + elevatorInfo.hashCode();
		}

		/**
		 * Edits comps in place, so every holder of this object sees the change; a null replacement
		 * only removes.
		 */
		public void replaceDependency(MerlinData md, Object old, Object replacement) {
			assert(old != null);
			comps.remove(old);
			if (replacement != null) {
				assert(replacement instanceof IMerlinObj);
				comps.add((IMerlinObj)replacement);
			}
		}

		public void takeDepSnapshot(DepList deps) {
			deps.add(DLink.WEAK, comps);
		}
	}

	/**
	 * Removes the given components from all {@link OccProfile}s restrictions.
	 * @param md the MerlinData corresponding to the comps that are going to be deleted.
	 * @param compsToDel the comps that are going to be deleted.
	 */
	public static void 
	removeCompsFromProfReferences(MerlinData md, IFilteredCollection<IMerlinObj> compsToDel) {
		Collection<IMerlinObj> allToDel = MerlinUtil.flatten(compsToDel, IMerlinObj.class);

		// Keyed by identity, so owners holding the very same restrictions object are grouped and
		// later receive one shared replacement.
		Map<CompRestrictions,List<AMerlinObj>> compsToObjs = new LinkedIdentityHashMap<>();
		// Agents are passed as owners but checked through their profile; a restrictions object
		// that names no deleted component is skipped.
		Consumer<AMerlinObj> collect = owner -> {
			OccProfile prof = owner instanceof OccProfile ? (OccProfile)owner
					: ((EgressAgent)owner).getProfile();
			CompRestrictions restrictions = prof.getProperty(PROP_RESTRICTED_COMPONENTS);
			if (!restrictions.comps.stream().anyMatch(allToDel::contains)) return;
			compsToObjs.compute(restrictions, (key,list) -> {
				if (list == null) list = new ArrayList<>();
				list.add(owner);
				return list;
			});
		};
		// Every profile is visited and read through getProperty, so a child that inherits an
		// affected list is collected too and later gets its own local copy. Agents count only when
		// their profile defines the list locally.
		for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			collect.accept(profile);
		}
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			if (agent.getProfile().isDefinedLocally(PROP_RESTRICTED_COMPONENTS)) {
				collect.accept(agent);
			}
		}

		for (CompRestrictions compRestrictions : compsToObjs.keySet()) {
			List<AMerlinObj> list = compsToObjs.get(compRestrictions);
			// The original object is not modified; the deleted components are removed from the
			// clone only.
			CompRestrictions newRests = compRestrictions.clone();
			Set<IMerlinObj> restrictedComps = newRests.comps;
			restrictedComps.removeAll(allToDel);

			for (AMerlinObj obj : list) {
				assert obj instanceof IRestorable;
				// Undo state is recorded for each owner before that owner is changed.
				Undo.insertUndoEntry_restore(md, (IRestorable)obj);
				if (obj instanceof OccProfile) {
					((OccProfile) obj).setProperty(PROP_RESTRICTED_COMPONENTS, newRests);
				} else if (obj instanceof EgressAgent) {
					((EgressAgent) obj).setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, newRests);
				}
				else {
					assert false;
				}
			}
		}
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert(old != null);
		// Acts only on a locally stored vehicle shape that is the old object. The rebuilt shape
		// goes back through PROP_SHAPE, which also stores the effective squeeze factor locally and
		// removes local size entries.
		if(old instanceof VehicleShape) {
			if(isDefinedLocally(PROP_VEHICLE_SHAPE)) {
				OccShape shape = getProperty(PROP_SHAPE);
				if(old == shape.vehicleShape) {
					shape.vehicleShape = (VehicleShape) replacement;
					setProperty(PROP_SHAPE, shape);
				}
			}
		}
	}

	public void takeDepSnapshot(DepList deps) {
		// The weak link is taken on the effective vehicle shape, whether inherited or null.
		deps.add(DLink.WEAK, getProperty(PROP_VEHICLE_SHAPE));
	}

	/**
	 * Hashes effective values, inherited ones included, in reflective declaration order.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		for (Object prop : getAllPropTypes()) {
			hash = 31 * hash + theUtil.hashCode(getProperty(prop));
		}
		return hash;
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) {
			return true;
		}
		if(!(comparable instanceof OccProfile)){
			return false;
		}
		OccProfile comparableProfile = (OccProfile)comparable;
		// Compares the local layer, not effective values: local counts must match, parents must be
		// equal under the same comparedSet, and each local entry must appear with an equal value
		// on the other side. Two profiles that reach the same values through different parents or
		// local entries are not equal.
		if(this.getNumLocal() != comparableProfile.getNumLocal()){
			return false;
		}
		if(!theUtil.equal(this.d_parent, comparableProfile.getProfParent(), comparedSet)){
			return false;
		}
		return (this.d_data.entrySet().stream()
				.allMatch(entry -> comparableProfile.d_data.containsKey(entry.getKey()) &&
						theUtil.equal(entry.getValue(), comparableProfile.d_data.get(entry.getKey()), comparedSet)));
	}

	public interface IProfileFunction extends Function<OccProfile,IFunction1d> {}
	/**
	 * Reads the profile's effective level PROP_FUNDAMENTAL, so editing the level curve also
	 * changes each stair and ramp curve that was not set.
	 */
	public static class FromLevelFundamental implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1L;
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
		private FromLevelFundamental() {}

		public IFunction1d apply(OccProfile profile) {
			return profile.getProperty(PROP_FUNDAMENTAL);
		}
		public boolean equals(Object obj) {
			return obj == this;
		}
		/**
		 * Returns the singleton on deserialization, because equals accepts only that same
		 * instance.
		 */
		public Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}
	/**
	 * Holds a fixed curve that ignores the profile; equality and hash follow the curve.
	 */
	public static class ConstProfileFunction implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1L;
		public final IFunction1d function;
		public ConstProfileFunction(IFunction1d fund) {
			this.function = fund;
		}
		public IFunction1d apply(OccProfile profile) {
			return function;
		}
		public boolean equals(Object obj) {
			return obj == this || obj instanceof ConstProfileFunction && ((ConstProfileFunction)obj).function.equals(function);
		}
		public int hashCode() {
			return 0x01908f3e ^ function.hashCode();
		}
	}

	public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> implements INamedProp {
		public final Function1dProp fprop;
		public ProfileFunctionProp(Function1dProp fprop) {
			// Takes the Function1dProp's key and defaults to FromLevelFundamental rather than to
			// the inner prop's null default.
			super(fprop.key, FromLevelFundamental.INSTANCE);
			this.fprop = fprop;
		}

		@Override
		public String getDisplayName() {
			return fprop.getDisplayName();
		}
	}
	
	public PropHasher getHasher() {
		return getHasher(Predicates.<IPropertySet.Prop>alwaysTrue());
	}
	public PropHasher getHasher(Predicate<IPropertySet.Prop> propFilter) {
		return new PropHasher(this, propFilter);
	}
	

	/**
	 * Gives a profile value-based equality over a chosen set of props, using effective values so
	 * that inherited ones count.
	 */
	public static class PropHasher {
		public final OccProfile profile;
		public final Predicate<IPropertySet.Prop> propFilter;
		public PropHasher(OccProfile profile, Predicate<IPropertySet.Prop> propFilter) {
			this.profile = profile;
			this.propFilter = propFilter;
		}
		/**
		 * Collects the effective values of the filtered props in ALL_PROPS order and hashes the
		 * list. The values are read live, so the hash changes when the profile does.
		 */
		public int hashCode() {
			List<IPropertySet.Prop<?>> allPropTypes = ALL_PROPS;
			List<Object> values = new ArrayList<>(allPropTypes.size());
			for (int i = 0; i < allPropTypes.size(); ++i) {
				IPropertySet.Prop<?> prop = allPropTypes.get(i);
				if (propFilter.test(prop)) {
					values.add(profile.getProperty(prop));
				}
			}
			return 0x00437fa3 ^ values.hashCode();
		}
		/**
		 * The same profile is always equal. Otherwise each prop passing this hasher's filter is
		 * compared with deepEquals, and the other hasher's filter is not consulted.
		 */
		public boolean equals(Object obj) {
			if (obj == this) { return true; }
			if (!(obj instanceof PropHasher)) { return false; }
			PropHasher hasher = (PropHasher) obj;
			if (hasher.profile == profile) {
				return true;
			}
			for (IPropertySet.Prop<?> prop : getAllPropTypes()) {
				if (!propFilter.test(prop)) {
					continue;
				}
				Object v1 = profile.getProperty(prop);
				Object v2 = hasher.profile.getProperty(prop);
				if (!Objects.deepEquals(v1, v2))
					return false;
			}
			return true;
		}
	}

	/**
	 * Returns emptyName for an empty set; otherwise the names from MerlinUtil.getName are joined
	 * with commas in the set's iteration order.
	 */
	private static <T extends IMerlinObj> String formatObjNames(Set<T> objs, String emptyName){
		return objs.isEmpty() ? emptyName : String.join(", ", theUtil.map(objs, o -> MerlinUtil.getName(o)));
	}

}
