/*
 * Stores an occupant profile as a map from property keys to values, with each property's default
 * used when no value is set. It turns these values into the attributes of each occupant. Each
 * public static property constant pairs a key and a default with a draw seed; occupant properties
 * also carry the code that writes the value into an Occupant. applyToOcc walks the declared
 * properties in map order. It draws distributed values with the occupant seed XORed with the
 * property seed and stores the results on the occupant. Nested types supply the value kinds:
 * attractor susceptibility functions, profile-derived speed functions, spacing rules, body-shape
 * generators, elevator wait limits and component restrictions.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.value.IFunction1d;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * An occupant profile of the simulator: a set of property values (many of them distributions) from which the
 * attributes of each occupant are drawn.
 */
public class OccProfileSim implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Default body diameter and height in metres. They serve the default cylinder shape, and the
     * height also serves CylShapeGen when no height curve is given.
     */
    private static final double DEFAULT_DIAMETER = 0.4558;
    private static final double DEFAULT_HEIGHT = 1.8288;

    public static final IDistributedVal<UnitDouble> ZERO_PERCENT = new ConstantCurve<>(new UnitDouble(0, Unit.ONE));
    /**
     * Compared by reference in getDistAttractorSusceptibility, where it short-circuits to a zero
     * result without drawing.
     */
    public static final Function<AttractorSim, IDistributedVal<UnitDouble>> NO_SUSCEPTIBILITY = new ConstFunction<>(ZERO_PERCENT);

    /**
     * Wraps a constant in a curve so that defaults have the same distributed form as values set by
     * the user.
     */
    private static ICurve cc(double val, Unit u) {
        return new ConstantCurve<>(new UnitDouble(val, u));
    }

    private static final Unit VEL = SI.METER.divide(SI.SECOND);

    public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", 0L, String.class);
    /** Applied before the properties that depend on the body size. */
    public static final ShapeProp PROP_SHAPE = new ShapeProp("OccProfile.SHAPE");
    /**
     * The arguments are the key, the default, the draw seed, the accepted value class, and a
     * lambda that writes the drawn value into an Occupant field. Here the field is the maximum
     * speed in m/s, stored as float.
     */
    public static final OccProp<ICurve> PROP_MAXVEL = new OccProp<>("OccProfile.MAXVEL", cc(1.19, VEL), 160705858904975L, ICurve.class,
            (o, v, kb) -> o.maxVel = (float) u(v, VEL));
    public static final Function1dProp PROP_FUNDAMENTAL = new Function1dProp("OccProfile.FUNDAMENTAL", KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM,
            (o, f, kb) -> o.fundamental = (IFunction1d) f);
    /**
     * Replaces only the up speed of the occupant's stair SlopeSpeed. The other three parts are
     * copied from the current stair speed, or from the standard one if none is set yet. The
     * down-speed and fundamental properties do the same for their own part, so applying them in
     * any order keeps every part.
     */
    public static final Function1dProp PROP_STAIR_SPEED_UP = new Function1dProp("OccProfile.SPEED_STAIR_UP", KnownFuncs.SFPE_STAIR_FUNCTION,
            (o, f, kb) -> o.stairSpeed = new SlopeSpeed((IFunction1d) f, stair(o).upFundamental, stair(o).downSpeed, stair(o).downFundamental));
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp("OccProfile.FUNDAMENTAL_STAIR_UP");
    public static final Function1dProp PROP_STAIR_SPEED_DOWN = new Function1dProp("OccProfile.SPEED_STAIR_DOWN", KnownFuncs.SFPE_STAIR_FUNCTION,
            (o, f, kb) -> o.stairSpeed = new SlopeSpeed(stair(o).upSpeed, stair(o).upFundamental, (IFunction1d) f, stair(o).downFundamental));
    public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp("OccProfile.FUNDAMENTAL_STAIR_DOWN");
    public static final Function1dProp PROP_RAMP_SPEED_UP = new Function1dProp("OccProfile.SPEED_RAMP_UP", KnownFuncs.SFPE_RAMP_FUNCTION,
            (o, f, kb) -> o.rampSpeed = new SlopeSpeed((IFunction1d) f, ramp(o).upFundamental, ramp(o).downSpeed, ramp(o).downFundamental));
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp("OccProfile.FUNDAMENTAL_RAMP_UP");
    public static final Function1dProp PROP_RAMP_SPEED_DOWN = new Function1dProp("OccProfile.SPEED_RAMP_DOWN", KnownFuncs.SFPE_RAMP_FUNCTION,
            (o, f, kb) -> o.rampSpeed = new SlopeSpeed(ramp(o).upSpeed, ramp(o).upFundamental, (IFunction1d) f, ramp(o).downFundamental));
    public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp("OccProfile.FUNDAMENTAL_RAMP_DOWN");
    public static final OccProp<SpeedInSmokeSim> PROP_SPEED_IN_SMOKE = new OccProp<>("speedInSmoke", SpeedInSmokeSim.DEFAULT, 0L, SpeedInSmokeSim.class,
            (o, v, kb) -> o.smokeSpeed = (SpeedInSmokeSim) v);
    /**
     * Stores the inverse of the acceleration time, so the default of 1.1 s gives a factor of about
     * 0.909 per second.
     */
    public static final OccProp<ICurve> PROP_ACCEL_TIME = new OccProp<>("OccProfile.ACCEL_TIME", cc(1.1, SI.SECOND), 3772195293760533400L, ICurve.class,
            (o, v, kb) -> o.accelFactor = (float) (1.0 / u(v, SI.SECOND)));
    /**
     * A plain Double default passes through u unchanged, because u takes non-UnitDouble numbers as
     * already being in the unit.
     */
    public static final OccProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = new OccProp<>("OccProfile.MIN_SQUEEZE_FACTOR_CONST", 0.7, 9424230529086L, Double.class,
            (o, v, kb) -> o.minSqueezeFactor = (float) u(v, Unit.ONE));
    public static final OccProp<Point3f> PROP_COLOR = new OccProp<>("OccProfile.COLOR", new Point3f(0.4f, 0.4f, 1f), 0L, Point3f.class,
            (o, v, kb) -> {
                Point3f c = (Point3f) v;
                // Each channel of the Point3f is converted by theUtil.toCCb, and the three results
                // form the Color3b.
                o.visColor = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z));
            });
    public static final OccProp<IUrn<String>> PROP_OCCMODEL = new OccProp<>("OccProfile.OCCMODEL", new Urn<>("<null>"), 59846346733L, IUrn.class,
            (o, v, kb) -> o.avatar = "<null>".equals(v) ? null : (String) v);
    public static final OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL", new Urn<>(0), 691837209914168L, IUrn.class,
            (o, v, kb) -> o.priority = OccPriority.init(((Number) v).intValue(), new Random(o.rseed).nextDouble()));
    public static final OccProp<ICurve> PROP_PERSIST_TIME = new OccProp<>("OccProfile.PERSIST_TIME", cc(1.0, SI.SECOND), 4501553410181778L, ICurve.class,
            (o, v, kb) -> o.persistTime = (float) u(v, SI.SECOND));
    public static final OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = new OccProp<>("OccProfile.COLLISION_RESPONSE_TIME", cc(1.5, SI.SECOND), 2872109906997839L, ICurve.class,
            (o, v, kb) -> o.collisionResponseTime = (float) u(v, SI.SECOND));
    /**
     * Spacing is not an IDistributedVal, so OccProp.apply passes it through undrawn. The applier
     * then samples it from a Random seeded with the occupant's rseed XORed with the property seed.
     * It converts the draw using the body radius, so the body shape must already be set on the
     * occupant.
     */
    public static final OccProp<Spacing> PROP_SPACING = new OccProp<>("OccProfile.PROP_SPACING", new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)), 685236812626031156L, Spacing.class,
            (o, v, kb) -> {
                Spacing sp = (Spacing) v;
                o.comfortDist = (float) sp.getComfortDist((UnitDouble) sp.sample(new Random(o.rseed ^ 685236812626031156L)), o.bodyShape.getOccRadius());
            });
    public static final OccProp<ICurve> PROP_SOCIAL_DIST = new OccProp<>("OccProfile.PROP_SOCIAL_DIST", cc(0, SI.METER), 756474136765175587L, ICurve.class,
            (o, v, kb) -> o.socialDist = (float) u(v, SI.METER));
    public static final OccProp<ICurve> PROP_SLOW_FACTOR = new OccProp<>("OccProfile.SLOW_FACTOR", cc(0.1, Unit.ONE), 41361678648555699L, ICurve.class,
            (o, v, kb) -> o.slowFactor = (float) u(v, Unit.ONE));
    public static final OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProp<>("OccProfile.BOUNDARY_LAYER", cc(0.15, SI.METER), 265469670362069667L, ICurve.class,
            (o, v, kb) -> o.boundaryLayer = (float) u(v, SI.METER));
    public static final OccProp<IUrn<Boolean>> PROP_ASSIST = new OccProp<>("OccProfile.ASSIST", new Urn<>(false), 9435912272635L, IUrn.class,
            (o, v, kb) -> o.reqAssistedBy = (Boolean) v);
    public static final OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new OccProp<>("OccProfile.OBEY_ONEWAY_DOORS", new Urn<>(true), 1527562427425878947L, IUrn.class,
            (o, v, kb) -> o.obeyOnewayDoors = (Boolean) v);
    public static final OccProp<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = new OccProp<>("OccProfile.ESCALATOR_PREF", new Urn<>(EscalatorPreference.STAND_ANYWHERE), -6968375068520378298L, IUrn.class,
            (o, v, kb) -> o.movingTerrainPref = (EscalatorPreference) v);
    public static final OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR", cc(1, Unit.ONE), 725907575970042L, ICurve.class,
            (o, v, kb) -> o.localQueueTimeFactor = u(v, Unit.ONE));
    public static final OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", cc(1, Unit.ONE), 625208248450526L, ICurve.class,
            (o, v, kb) -> o.localTravelTimeFactor = u(v, Unit.ONE));
    public static final OccProp<ICurve> PROP_TAIL_TIME_FACTOR = new OccProp<>("OccProfile.TAIL_TIME_FACTOR", cc(1, Unit.ONE), 686610875145200458L, ICurve.class,
            (o, v, kb) -> o.tailTimeFactor = u(v, Unit.ONE));
    public static final OccProp<ICurve> PROP_CURR_DOOR_PREF = new OccProp<>("OccProfile.CURR_DOOR_PREF", cc(0.35, Unit.ONE), 9478288431L, ICurve.class,
            (o, v, kb) -> o.currDoorFactor = u(v, Unit.ONE));
    public static final OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", cc(35, SI.METER), 18843351117539L, ICurve.class,
            (o, v, kb) -> o.distTravelledFactor = u(v, SI.METER));
    public static final OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT", new Urn<>(false), 14614216L, IUrn.class,
            (o, v, kb) -> o.outputTimeHistory = (Boolean) v ? 1 : 0);
    public static final OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new OccProp<>("OccProfile.REQUIRES_ASSISTANCE", new Urn<>(false), 281103528794162L, IUrn.class,
            (o, v, kb) -> o.requiresAssistance = (Boolean) v);
    /**
     * Draws an angle, uniform over a full turn by default, and stores it as a horizontal unit
     * direction; for example, π/2 gives about (0, 1, 0). With a property seed of 0, the draw uses
     * the caller's seed unchanged.
     */
    public static final OccProp<ICurve> PROP_INIT_ORIENT = new OccProp<>("OccProfile.INIT_ORIENT",
            new UniformCurve(new UnitDouble(0, SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN)), 0L, ICurve.class,
            (o, v, kb) -> {
                double a = u(v, SI.RADIAN);
                o.orient = new Vector3d(Math.cos(a), Math.sin(a), 0);
            });
    /**
     * The default rejects an empty node set, which means every node is accepted.
     */
    public static final OccProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new OccProp<>("OccProfile.RESTRICTED_COMPONENTS", new CompRestrictions(), 0L, CompRestrictions.class,
            (o, v, kb) -> o.compRestrictions = (CompRestrictions) v);
    /**
     * With the default of 0 s, isExceeded is true as soon as any time has passed since the wait
     * began.
     */
    public static final OccProp<ICurve> PROP_ELEVATOR_WAIT_TIME = new OccProp<>("OccProfile.ELEVATOR_WAIT_TIME", cc(0, SI.SECOND), 0L, ICurve.class,
            (o, v, kb) -> o.elevatorWaitTime = new ElevatorWaitTime(u(v, SI.SECOND)));
    /**
     * The seek and idle properties use the same seed, so each occupant's draws for both start from
     * the same random state. They differ in default probability (0.01 against 0.05) and in the
     * occupant field that receives the result.
     */
    public static final AttrSuscpProp PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK = new AttrSuscpProp("OccProfile.ATTRACTOR_SUSCEPTIBILITY", 574529506091934536L, 0.01, true);
    public static final AttrSuscpProp PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = new AttrSuscpProp("OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", 574529506091934536L, 0.05, false);
    /**
     * A Float default is taken as seconds by u.
     */
    public static final OccProp<Float> PROP_REAC_TIME = new OccProp<>("OccProfile.REAC_TIME", 0.33f, 0L, Float.class,
            (o, v, kb) -> o.reacTime = (float) u(v, SI.SECOND));
    public static final OccProp<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED = new OccProp<>("OccProfile.REMOVE_WHEN_FINISHED", new Urn<>(true), 0L, IUrn.class,
            (o, v, kb) -> o.removeWhenFinished = (Boolean) v);

    /** All properties by key, in declaration order. */
    public static final Map<Object, IPropertySet.Prop<?>> PROP_TYPES_MAP;
    static {
        // A LinkedHashMap keeps the order in which getAllDeclaredPublicStaticProps returns the
        // properties. applyToOcc iterates this map, so that order is the order of application.
        // PROP_SPACING reads the body radius and so must come after PROP_SHAPE. The finished map
        // is shared by all profiles and by Prop.readResolve, and it is wrapped unmodifiable.
        Map<Object, IPropertySet.Prop<?>> map = new LinkedHashMap<>();
        for (IPropertySet.Prop<?> p : IPropertySet.getAllDeclaredPublicStaticProps(OccProfileSim.class)) {
            map.put(p.key, p);
        }
        PROP_TYPES_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Holds only explicitly set values. A missing key means the default applies, so isDefined can
     * tell a set value from the default even when the two are equal.
     */
    private final Map<Object, Object> d_values = new LinkedHashMap<>();

    public OccProfileSim() {
    }

    public String getName() {
        return getProperty(PROP_NAME);
    }

    public boolean isDefined(IPropertySet.Prop<?> prop) {
        return d_values.containsKey(prop.key);
    }

    /** The value set for the property, else its default. */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertySet.Prop<T> prop) {
        // Testing containsKey rather than null lets an explicit null value override the default.
        return d_values.containsKey(prop.key) ? (T) d_values.get(prop.key) : prop.defVal;
    }

    public <T> T getProp(IPropertySet.Prop<T> prop) {
        return getProperty(prop);
    }

    /** @param prop a property of {@link #PROP_TYPES_MAP} */
    public void setProperty(Object prop, Object value) {
        // Keyed by the property's key, so another Prop instance with an equal key sets the same
        // entry. An argument that is not an IPropertySet.Prop throws ClassCastException.
        d_values.put(((IPropertySet.Prop<?>) prop).key, value);
    }

    /** Draws the value of a distributed property with the given seed (the property's own seed is mixed in). */
    public Object getDistVal(IPropertySet.Prop<?> prop, Random rnd, long seed) {
        // Values that are not distributions are returned as set, and rnd is left untouched.
        Object val = getProperty(prop);
        if (!(val instanceof IDistributedVal)) {
            return val;
        }
        // Reseeding before the draw makes the result depend only on the seed and the property, not
        // on earlier draws. A property that is not a Prop mixes in 0, leaving the seed unchanged.
        rnd.setSeed(seed ^ (prop instanceof Prop ? ((Prop<?>) prop).seed : 0L));
        return ((IDistributedVal<?>) val).getValue(rnd);
    }

    /** Draws the spacing value (distance, area or density, by spacing type). */
    public Object getSpacingVal(Random rnd, long seed) {
        // Uses the same seed mix as the PROP_SPACING applier, so passing an occupant's rseed gives
        // the same draw that applying the property produces.
        rnd.setSeed(seed ^ PROP_SPACING.seed);
        return getProperty(PROP_SPACING).sample(rnd);
    }

    /** Comfort distance of an occupant with the given radius drawn from the spacing property. */
    public UnitDouble getComfortDistance(Random rnd, long seed, UnitDouble occRadius) {
        Spacing sp = getProperty(PROP_SPACING);
        UnitDouble val = (UnitDouble) getSpacingVal(rnd, seed);
        // The radius is converted to metres, and the result is wrapped back as metres.
        return new UnitDouble(sp.getComfortDist(val, occRadius.get(SI.METER)), SI.METER);
    }

    /** Applies every occupant property accepted by the filter to the occupant. */
    public void applyToOcc(Occupant occ, Random rnd, long seed, Predicate<? super IPropertySet.Prop<?>> filter, KB kb) {
        // Applies only entries that are occupant properties and pass the filter, so plain Prop
        // entries such as the name are never applied. Order matters where an applier reads a field
        // set by an earlier one.
        for (IPropertySet.Prop<?> p : PROP_TYPES_MAP.values()) {
            if (p instanceof IOccProp && filter.test(p)) {
                applyProp(occ, rnd, seed, (IOccProp<?>) p, kb);
            }
        }
    }

    /**
     * Applies one property, using the profile's value or its default, with no filter.
     */
    public void applyToOcc(Occupant occ, Random rnd, long seed, IOccProp<?> prop, KB kb) {
        applyProp(occ, rnd, seed, prop, kb);
    }

    @SuppressWarnings("unchecked")
    private <T> void applyProp(Occupant occ, Random rnd, long seed, IOccProp<T> prop, KB kb) {
        // The cast assumes each IOccProp passed here is also a Prop. ShapeProp is a Prop of
        // IShapeGen but is applied as Object, which works because its apply accepts Object.
        prop.apply(occ, rnd, seed, getProperty((IPropertySet.Prop<T>) prop), kb);
    }

    /**
     * Draws, for each attractor, the occupant's susceptibility from the profile's distributions.
     * @param cache share equal results through the KB
     */
    public static Function<AttractorSim, Double> getDistAttractorSusceptibility(KB kb, IPropertySet.Prop<?> prop,
            Function<AttractorSim, IDistributedVal<UnitDouble>> suscp, List<AttractorSim> attractors, long seed, boolean cache) {
        long s = seed ^ (prop instanceof Prop ? ((Prop<?>) prop).seed : 0L);
        Function<AttractorSim, Double> result;
        // A null function, or the shared no-susceptibility function (compared by reference),
        // yields the shared zero function without any drawing.
        if (suscp == null || suscp == NO_SUSCEPTIBILITY) {
            result = Occupant.ZERO_SUSCP;
        } else if (suscp instanceof ConstFunction) {
            // A constant distribution is drawn once, so every attractor gets the same probability
            // and the attractor list is not used.
            result = new ConstFunction<>(((ConstFunction<IDistributedVal<UnitDouble>>) suscp).val.getValue(new Random(s)).get(Unit.ONE));
        } else {
            // Each attractor's distribution is drawn in list order from one Random, so the values
            // depend on the order of the attractors. Attractors not in the list map to 0.
            Map<AttractorSim, Double> vals = new LinkedHashMap<>();
            Random rnd = new Random(s);
            for (AttractorSim attr : attractors) {
                vals.put(attr, suscp.apply(attr).getValue(rnd).get(Unit.ONE));
            }
            result = new MappedFunction<>(vals, 0.0);
        }
        // ConstFunction and MappedFunction compare by value. Results drawn for different occupants
        // therefore count as equal objects when their values match.
        return cache && kb != null ? kb.cacheAttractorSusceptibility(result) : result;
    }

    public static Function<AttractorSim, Double> getDistAttractorSusceptibility(KB kb, Occupant occ, IPropertySet.Prop<?> prop,
            Function<AttractorSim, IDistributedVal<UnitDouble>> suscp, List<AttractorSim> attractors, boolean cache) {
        // The seed comes from occ.getSeed(prop); the overload then XORs in the property seed.
        return getDistAttractorSusceptibility(kb, prop, suscp, attractors, occ.getSeed(prop), cache);
    }

    // ---- property types

    /** A profile property, optionally distributed (drawn per occupant with its own seed). */
    public static class Prop<T> extends IPropertySet.Prop<T> {
        private static final long serialVersionUID = 1L;

        /**
         * XORed into the occupant seed before each draw of this property, giving each property its
         * own random stream from a single occupant seed. A seed of 0 leaves the occupant seed as
         * it is.
         */
        public final long seed;
        /**
         * The declared value class; for generic types it is the raw class, such as ICurve or IUrn.
         */
        private final Class<?> d_type;

        public Prop(Object key, T defVal, long seed, Class<?> type) {
            super(key, defVal);
            this.seed = seed;
            d_type = type;
        }

        /**
         * True when the value class is a distribution type, so values are drawn for each occupant
         * instead of used as given.
         */
        public boolean isDistributed() {
            return IDistributedVal.class.isAssignableFrom(d_type);
        }

        /** True if values of the given class may be values of this property. */
        public boolean isAssignableFrom(Class<?> clazz) {
            return d_type.isAssignableFrom(clazz);
        }

        /** Read back (from a snapshot) as the constant of its key: callers test for the constants. */
        protected Object readResolve() {
            // After deserialization this returns the declared constant with the same key, so
            // identity checks such as this == PROP_STAIR_FUNDAMENTAL_UP still hold. An unknown key
            // keeps the instance that was read. Being protected, the method also serves subclasses
            // such as OccProp and ShapeProp.
            IPropertySet.Prop<?> p = PROP_TYPES_MAP.get(key);
            return p != null ? p : this;
        }
    }

    /** A property that can be applied to (and changed on) an occupant. */
    public interface IOccProp<T> {
        /** Sets the occupant's attribute from the value (distributions are drawn with the seed). */
        public void apply(Occupant occ, Random rnd, long seed, T value, KB kb);
    }

    /** Sets an occupant attribute from a drawn property value. */
    @FunctionalInterface
    interface Applier extends Serializable {
        void apply(Occupant occ, Object value, KB kb);
    }

    private static SlopeSpeed stair(Occupant o) {
        // Falls back to the standard stair speeds when the occupant has none yet, so the first
        // stair property applied still has parts to copy.
        return o.stairSpeed != null ? o.stairSpeed : KnownFuncs.SFPE_STAIR_SPEED;
    }

    private static SlopeSpeed ramp(Occupant o) {
        return o.rampSpeed != null ? o.rampSpeed : KnownFuncs.SFPE_RAMP_SPEED;
    }

    /** A drawn value in the unit (plain numbers are taken as given in it). */
    private static double u(Object v, Unit unit) {
        // Plain numbers are taken as already in the unit. Any other value that is not a Number
        // throws ClassCastException.
        return v instanceof UnitDouble ? ((UnitDouble) v).get(unit) : ((Number) v).doubleValue();
    }

    /** A property applied to occupants; distributed values are drawn before they are applied. */
    public static class OccProp<T> extends Prop<T> implements IOccProp<T> {
        private static final long serialVersionUID = 1L;

        /**
         * Null for AttrSuscpProp, which overrides apply and never calls it.
         */
        private final Applier d_applier;

        OccProp(Object key, T defVal, long seed, Class<?> type, Applier applier) {
            super(key, defVal, seed, type);
            d_applier = applier;
        }

        @Override
        public void apply(Occupant occ, Random rnd, long seed, T value, KB kb) {
            Object v = value;
            // Only distributed values are drawn. rnd is reseeded with the caller's seed XOR this
            // property's seed, so the draw does not depend on earlier draws. Other values reach
            // the applier unchanged.
            if (v instanceof IDistributedVal) {
                rnd.setSeed(seed ^ this.seed);
                v = ((IDistributedVal<?>) v).getValue(rnd);
            }
            d_applier.apply(occ, v, kb);
        }
    }

    /** A property whose value is a unit value, stored in files in the default unit. */
    public static class UnitDoubleOccProp extends OccProp<UnitDouble> {
        private static final long serialVersionUID = 1L;

        public final Unit defaultUnit;

        UnitDoubleOccProp(Object key, UnitDouble defVal, long seed, Unit defaultUnit, Applier applier) {
            super(key, defVal, seed, UnitDouble.class, applier);
            this.defaultUnit = defaultUnit;
        }
    }

    /** A property whose value may be null, written as the given null value. */
    public static class NullableProp<T> extends Prop<T> {
        private static final long serialVersionUID = 1L;

        public final T nullValue;

        public NullableProp(Object key, T defVal, long seed, Class<?> type, T nullValue) {
            super(key, defVal, seed, type);
            this.nullValue = nullValue;
        }
    }

    /** A speed function of the occupant (fraction of its speed by density or slope). */
    public static class Function1dProp extends OccProp<IFunction1d> {
        private static final long serialVersionUID = 1L;

        Function1dProp(Object key, IFunction1d defVal, Applier applier) {
            super(key, defVal, 0L, IFunction1d.class, applier);
        }
    }

    /** A speed function computed from the profile (e.g. the level fundamental diagram). */
    public static class ProfileFunctionProp extends Prop<IProfileFunction> implements IOccProp<IProfileFunction> {
        private static final long serialVersionUID = 1L;

        ProfileFunctionProp(Object key) {
            // Defaults to the profile's own level fundamental diagram.
            super(key, FromLevelFundamental.INSTANCE, 0L, IProfileFunction.class);
        }

        @Override
        public void apply(Occupant occ, Random rnd, long seed, IProfileFunction value, KB kb) {
            // The profile function is evaluated against the occupant's profile. Which part to
            // replace is chosen by comparing this instance to the four constants; anything other
            // than the first three is treated as the ramp-down fundamental. readResolve keeps this
            // identity check valid after deserialization.
            IFunction1d f = value.apply(occ.parentProfile);
            SlopeSpeed s = stair(occ), r = ramp(occ);
            if (this == PROP_STAIR_FUNDAMENTAL_UP) {
                occ.stairSpeed = new SlopeSpeed(s.upSpeed, f, s.downSpeed, s.downFundamental);
            } else if (this == PROP_STAIR_FUNDAMENTAL_DOWN) {
                occ.stairSpeed = new SlopeSpeed(s.upSpeed, s.upFundamental, s.downSpeed, f);
            } else if (this == PROP_RAMP_FUNDAMENTAL_UP) {
                occ.rampSpeed = new SlopeSpeed(r.upSpeed, f, r.downSpeed, r.downFundamental);
            } else {
                occ.rampSpeed = new SlopeSpeed(r.upSpeed, r.upFundamental, r.downSpeed, f);
            }
        }
    }

    /** Attractor susceptibility: per attractor, a distribution of the probability to be influenced. */
    public static class AttrSuscpProp extends OccProp<Function<AttractorSim, IDistributedVal<UnitDouble>>> {
        private static final long serialVersionUID = 1L;

        AttrSuscpProp(Object key, long seed, double defSusceptibility, boolean seek) {
            // The applier is null because apply is overridden. The default gives every attractor
            // the same constant probability.
            super(key, new ConstFunction<>(cc(defSusceptibility, Unit.ONE)), seed, Function.class, null);
            d_seek = seek;
        }

        private final boolean d_seek;

        @Override
        public void apply(Occupant occ, Random rnd, long seed, Function<AttractorSim, IDistributedVal<UnitDouble>> value, KB kb) {
            // Draws over all attractors the KB returns and always asks for caching. kb must not be
            // null here, because the attractor list comes from it.
            Function<AttractorSim, Double> s = getDistAttractorSusceptibility(kb, this, value, kb.getAllAttractors(), seed, true);
            if (d_seek) {
                occ.attractorSuscSeek = s;
            } else {
                occ.attractorSuscIdle = s;
            }
        }
    }

    /**
     * The body shape. (Typed as an occupant property of Object so that it compares with the properties of
     * set-property goals.)
     */
    public static class ShapeProp extends Prop<IShapeGen> implements IOccProp<Object> {
        private static final long serialVersionUID = 1L;

        ShapeProp(Object key) {
            super(key, new CylShapeGen(cc(DEFAULT_DIAMETER, SI.METER), null, cc(DEFAULT_HEIGHT, SI.METER)), 0L, IShapeGen.class);
        }

        @Override
        public void apply(Occupant occ, Random rnd, long seed, Object value, KB kb) {
            // Passes the caller's rnd and seed to the generator. CylShapeGen mixes in its own
            // seed, so this property's seed of 0 plays no part.
            occ.bodyShape = ((IShapeGen) value).generateShape(occ, rnd, seed, kb);
        }
    }

    // ---- functions of attractors

    /** The same value for every attractor. */
    public static class ConstFunction<T> implements Function<AttractorSim, T>, Serializable {
        private static final long serialVersionUID = 1L;

        public final T val;

        public ConstFunction(T val) {
            this.val = val;
        }

        @Override
        public T apply(AttractorSim attr) {
            return val;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ConstFunction && Objects.equals(((ConstFunction<?>) obj).val, val);
        }

        @Override
        public int hashCode() {
            // A fixed constant is mixed in, so a ConstFunction hashes differently from its bare
            // value.
            return 0x39a1 ^ Objects.hashCode(val);
        }
    }

    /** A value per attractor; attractors not listed get the default. */
    public static class MappedFunction<T> implements Function<AttractorSim, T>, Serializable {
        private static final long serialVersionUID = 1L;

        public final Map<AttractorSim, T> values;
        public final T defVal;

        public MappedFunction(Map<AttractorSim, T> values, T defVal) {
            this.values = values;
            this.defVal = defVal;
        }

        @Override
        public T apply(AttractorSim attr) {
            // Attractors missing from the map get defVal, for example 0.0 for drawn
            // susceptibilities.
            return values.getOrDefault(attr, defVal);
        }

        @Override
        public boolean equals(Object obj) {
            // Map equality ignores insertion order, so maps drawn in different attractor orders
            // still compare equal when their contents match.
            return obj instanceof MappedFunction && ((MappedFunction<?>) obj).values.equals(values)
                    && Objects.equals(((MappedFunction<?>) obj).defVal, defVal);
        }

        @Override
        public int hashCode() {
            return values.hashCode() ^ Objects.hashCode(defVal);
        }
    }

    // ---- profile functions

    public interface IProfileFunction extends Function<OccProfileSim, IFunction1d> {
    }

    /** Uses the profile's level fundamental diagram. */
    public static class FromLevelFundamental implements IProfileFunction, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The only instance. readResolve returns it after deserialization, so comparing by
         * identity suffices without an equals method.
         */
        public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

        private FromLevelFundamental() {
        }

        private Object readResolve() {
            return INSTANCE;
        }

        @Override
        public IFunction1d apply(OccProfileSim profile) {
            // Read at the time the function is applied, so it reflects the profile's current level
            // diagram, whether set or default.
            return profile.getProperty(PROP_FUNDAMENTAL);
        }
    }

    /** A fixed function. */
    public static class ConstProfileFunction implements IProfileFunction, Serializable {
        private static final long serialVersionUID = 1L;

        public final IFunction1d function;

        public ConstProfileFunction(IFunction1d function) {
            this.function = function;
        }

        @Override
        public IFunction1d apply(OccProfileSim profile) {
            return function;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ConstProfileFunction && Objects.equals(((ConstProfileFunction) obj).function, function);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(function);
        }
    }

    // ---- spacing

    public enum SpacingType {
        /** The value is the comfort distance (gap kept to others) */
        COMFORT_DIST,
        /** The value is the floor area each occupant wants */
        AREA,
        /** The value is the density occupants accept */
        DENSITY,
    }

    /** How much room occupants keep around them. */
    public static class Spacing implements Serializable {
        private static final long serialVersionUID = 1L;

        public final SpacingType type;
        public final ICurve val;

        public Spacing(SpacingType type, ICurve val) {
            this.type = type;
            this.val = val;
        }

        Object sample(Random rnd) {
            return val.getValue(rnd);
        }

        /** The comfort distance (m) for a drawn value and an occupant radius, packing occupants hexagonally. */
        double getComfortDist(UnitDouble value, double occRadius) {
            // The comfort distance is read in metres; area and density are read as raw numbers. In
            // hexagonal packing each occupant covers (√3/2)·s² for centre spacing s, so s =
            // sqrt(2A/√3), and the gap is s minus the body diameter, clamped at 0. For example, A
            // = 1 and radius 0.2 give s ≈ 1.075 and a gap ≈ 0.675 m. Density is the inverse of
            // area: density 2 gives s ≈ 0.760 and a gap ≈ 0.360 m. A density of zero or less gives
            // 0.
            double v = type == SpacingType.COMFORT_DIST ? value.get(SI.METER) : value.getValueNoUnit();
            switch (type) {
            case AREA:
                return Math.max(0, Math.sqrt(2 * v / Math.sqrt(3)) - 2 * occRadius);
            case DENSITY:
                return v > 0 ? Math.max(0, Math.sqrt(2 / (v * Math.sqrt(3))) - 2 * occRadius) : 0;
            default:
                return v;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Spacing && ((Spacing) obj).type == type && Objects.equals(((Spacing) obj).val, val);
        }

        @Override
        public int hashCode() {
            return type.hashCode() ^ Objects.hashCode(val);
        }

        @Override
        public String toString() {
            return type + " " + val;
        }
    }

    // ---- shapes

    /** Generates the body shape of occupants. */
    public interface IShapeGen extends Serializable {
        public IAgentBodyShape generateShape(Occupant occ, Random rnd, long seed, KB kb);

        /**
         * @param min use the smallest possible shape (else the average)
         * @param geom use the geometry (wall) radius
         */
        public double getProjectedArea(boolean min, boolean geom);

        /** @return {min, max} radius of the generated shapes */
        public double[] getRadiusRange(boolean geom);
    }

    /** Cylinders of distributed shoulder width and height. */
    public static class CylShapeGen implements IShapeGen {
        private static final long serialVersionUID = 1L;
        /**
         * Mixed into the occupant seed so that shape draws do not start from the bare occupant
         * seed.
         */
        private static final long SEED = 5120938471234L;

        public final ICurve shoulderWidth;
        /** Width used against walls, or null for the shoulder width */
        public final UnitDouble geomWidth;
        public final ICurve height;

        public CylShapeGen(ICurve shoulderWidth, UnitDouble geomWidth, ICurve height) {
            this.shoulderWidth = shoulderWidth;
            this.geomWidth = geomWidth;
            // A null height falls back to the default height curve, so height is never null.
            this.height = height != null ? height : cc(DEFAULT_HEIGHT, SI.METER);
        }

        @Override
        public IAgentBodyShape generateShape(Occupant occ, Random rnd, long seed, KB kb) {
            // Width is drawn before height from the same reseeded rnd, so swapping the two draws
            // would change both values. The cylinder receives half the shoulder width, half the
            // geometry width (or the shoulder width when none is set), and the height.
            rnd.setSeed(seed ^ SEED);
            double d = shoulderWidth.getValue(rnd).get(SI.METER);
            double h = height.getValue(rnd).get(SI.METER);
            double g = geomWidth != null ? geomWidth.get(SI.METER) : d;
            return new CylinderShape(occ.loc, d * 0.5, g * 0.5, h, occ.orient, occ.id);
        }

        @Override
        public double getProjectedArea(boolean min, boolean geom) {
            // With geom set, a fixed geometry width takes precedence; otherwise the curve's
            // minimum or average width is used. For example, the default 0.4558 m diameter gives
            // π·0.4558²/4 ≈ 0.163 m².
            double d = geom && geomWidth != null ? geomWidth.get(SI.METER)
                    : (min ? shoulderWidth.getMin() : shoulderWidth.getAvg()).get(SI.METER);
            return Math.PI * d * d * 0.25;
        }

        @Override
        public double[] getRadiusRange(boolean geom) {
            // A fixed geometry width collapses the range to a single radius. Otherwise the range
            // spans half the curve's minimum and maximum width.
            if (geom && geomWidth != null) {
                double r = geomWidth.get(SI.METER) * 0.5;
                return new double[] { r, r };
            }
            return new double[] { shoulderWidth.getMin().get(SI.METER) * 0.5, shoulderWidth.getMax().get(SI.METER) * 0.5 };
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CylShapeGen && Objects.equals(((CylShapeGen) obj).shoulderWidth, shoulderWidth)
                    && Objects.equals(((CylShapeGen) obj).geomWidth, geomWidth) && Objects.equals(((CylShapeGen) obj).height, height);
        }

        @Override
        public int hashCode() {
            return Objects.hash(shoulderWidth, geomWidth, height);
        }
    }

    /** Polygonal bodies (vehicles). */
    public static class PolyShapeGen implements IShapeGen {
        private static final long serialVersionUID = 1L;

        public final VehicleBody shape;

        public PolyShapeGen(VehicleBody shape) {
            this.shape = shape;
        }

        @Override
        public IAgentBodyShape generateShape(Occupant occ, Random rnd, long seed, KB kb) {
            // rnd and seed are ignored, because the vehicle body is fixed rather than drawn.
            return new PolygonShape(shape, occ.loc, occ.orient, occ.id);
        }

        @Override
        public double getProjectedArea(boolean min, boolean geom) {
            // The same area is returned whatever min and geom are.
            return shape.area;
        }

        @Override
        public double[] getRadiusRange(boolean geom) {
            // geom selects the enclosing radius, otherwise the outer enclosing radius is used.
            // Both ends of the range are equal because the body is fixed.
            double r = geom ? shape.enclosingRadius : shape.enclosingOuterRadius;
            return new double[] { r, r };
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PolyShapeGen && ((PolyShapeGen) obj).shape.equals(shape);
        }

        @Override
        public int hashCode() {
            return shape.hashCode();
        }
    }

    // ---- other occupant data

    /** How long an occupant waits for an elevator before it looks for another way. */
    public static class ElevatorWaitTime implements Serializable {
        private static final long serialVersionUID = 1L;

        public final double maxWaitTime;

        public ElevatorWaitTime(double maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
        }

        /** True if an occupant that started waiting at tStart has waited too long at time t. */
        public boolean isExceeded(double tStart, double t) {
            // The test is strictly greater. With maxWaitTime 30, a wait from 100 to 130 is not yet
            // exceeded, but at 130.5 it is.
            return t - tStart > maxWaitTime;
        }
    }

    /**
     * The rooms, doors, stairs and elevators an occupant may (accept) or may not (reject) use.
     */
    public static class CompRestrictions implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Set<ANode> nodes;
        public final boolean reject;
        /** Elevators may only be used when the behavior sends the occupant to them */
        public final boolean elevatorsFromBehavior;

        public CompRestrictions() {
            // Rejecting an empty set accepts every node.
            this(new IdentityHashSet<>(), true, false);
        }

        public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
            this.nodes = nodes;
            this.reject = reject;
            this.elevatorsFromBehavior = elevatorsFromBehavior;
        }

        /** True if nothing is restricted. */
        public boolean isEmpty() {
            // Only the reject form with nothing listed counts as empty. An accept list, even an
            // empty one, refuses every node that is not an elevator node handled by the behavior
            // rule.
            return reject && nodes.isEmpty() && !elevatorsFromBehavior;
        }

        /**
         * @param allowedElevators the elevators the current behavior allows (used if elevatorsFromBehavior), or null
         */
        public boolean accepts(KB kb, ANode node, Collection<IElevator> allowedElevators) {
            // A null node is always accepted.
            if (node == null) {
                return true;
            }
            // With elevatorsFromBehavior, nodes on an elevator level are accepted only when their
            // elevator is among the allowed ones. The node set is not consulted for them, and a
            // null allowed collection refuses them.
            if (elevatorsFromBehavior && node.getElevatorLevel() != null) {
                return allowedElevators != null
                        && allowedElevators.contains(kb.getElevatorModel().findElevator(node.getElevatorLevel()));
            }
            // In reject mode a listed node is refused and all others pass. In accept mode only
            // listed nodes pass.
            return reject != nodes.contains(node);
        }
    }
}
