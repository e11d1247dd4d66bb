/*
 * Describes an occupant source: a box inside a component where occupants are added at a flow rate
 * over time. Each occupant's profile, behavior and group template comes from an urn. Settings live
 * in a PropertySet keyed by Prop constants, while the enabled flag is a plain field exposed under
 * the MerlinData.ENABLED key. PROP_TYPES is the single list that getPropTypes reports and that the
 * property accessors check. Changes fire a change event named by the property, and clone and
 * restoreFrom give the copy its own property set.
 */
package merlin.data;

import java.util.Objects;
import java.util.Set;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/** An occupant source: adds occupants during the simulation in a component, drawn from profile, behavior and group distributions. */
public class OccSourceObj extends NamedMerlinObj implements ICompElement {
	private static final long serialVersionUID = 1L;

	/**
	 * The three urns default to null and are filled by the constructor; getMaxWidth reads the
	 * profile urn directly, so it relies on the urn the source was built with.
	 */
	public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST = new IPropertySet.Prop<>("OccSourceObj.PROFILE_DIST", null);
	public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST = new IPropertySet.Prop<>("OccSourceObj.BEHAVIOR_DIST", null);
	public static final IPropertySet.Prop<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST = new IPropertySet.Prop<>("OccSourceObj.GROUP_TEMPLATE_DIST", null);
	/** Keep to the flow rate even when occupants cannot be placed at once. */
	public static final IPropertySet.Prop<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE = new IPropertySet.Prop<>("OccSourceObj.ENFORCE_FLOWRATE", new Urn<>(new Boolean[] { false }));
	/** Occupants added per second over time. */
	public static final IPropertySet.Prop<IFunction1d> PROP_FLOW_RATE = new IPropertySet.Prop<>("OccSourceObj.FLOW_RATE",
			new ConstFunction1d(SIUS.newud(1, 13)));
	/** The room (or door) occupants are added in. */
	public static final IPropertySet.Prop<IEgressComp> PROP_COMPONENT = new IPropertySet.Prop<>("OccSourceObj.COMPONENT", null);
	/**
	 * ENABLED is listed here but stored in d_enabled, not in d_props. NAME is not a Prop, so the
	 * accessors hand it to the superclass.
	 */
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.ENABLED, PROP_PROFILE_DIST, PROP_BEHAVIOR_DIST,
			PROP_GROUP_TEMPLATE_DIST, PROP_FLOW_RATE, PROP_ENFORCE_FLOWRATE, PROP_COMPONENT });

	private PropertySet d_props = new PropertySet();
	private boolean d_enabled = true;
	/** The box occupants appear in. */
	private AABox d_bounds;

	public OccSourceObj(String name, AABox bounds, IUrn<OccProfile> profiles, IUrn<Behavior> behaviors, IUrn<OccGroupTypeObj> groupTemplates) {
		super(name);
		d_bounds = bounds;
		d_props.set(PROP_PROFILE_DIST, profiles);
		d_props.set(PROP_BEHAVIOR_DIST, behaviors);
		d_props.set(PROP_GROUP_TEMPLATE_DIST, groupTemplates);
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public AABox getBounds() {
		// Returns a copy, so a caller editing the result does not move the source's box.
		return new AABox(d_bounds);
	}

	/** The widest occupant the source can add (the widest shape among its profiles). */
	public UnitDouble getMaxWidth() {
		// Starts at zero, so a profile urn with no unique entries gives 0 m. Example: profiles
		// 0.45 m and 0.6 m wide yield 0.6 m. Widths are read in metres whatever unit they are
		// stored in.
		double max = 0;
		for (OccProfile p : get(PROP_PROFILE_DIST).getUnique())
			max = Math.max(max, p.getProperty(OccProfile.PROP_SHAPE).getWidth().getValue(SI.METER));
		return new UnitDouble(max, SI.METER);
	}

	public IEgressComp getComponent() {
		return get(PROP_COMPONENT);
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.ENABLED)
			return d_enabled;
		// ENABLED is checked first because it is in PROP_TYPES but is not held in d_props.
		if (property instanceof IPropertySet.Prop && PROP_TYPES.contains(property))
			return get((IPropertySet.Prop<?>) property);
		return super.getProperty(property);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// There are three cases. ENABLED always writes the field and fires an event, even if the
		// value is unchanged. A listed Prop with a new value is stored and fires. Anything else,
		// including a listed Prop set to its current value, goes to the superclass and returns
		// without firing here; for such a Prop, NamedMerlinObj.setProperty ignores the key, so
		// nothing happens.
		if (property == MerlinData.ENABLED)
			d_enabled = (Boolean) value;
		else if (property instanceof IPropertySet.Prop && PROP_TYPES.contains(property) && !Objects.equals(get((IPropertySet.Prop<T>) property), value))
			d_props.set((IPropertySet.Prop<T>) property, value);
		else {
			super.setProperty(property, value);
			return;
		}
		changedEvt(property);
	}

	@Override
	public OccSourceObj clone() {
		OccSourceObj c = (OccSourceObj) super.clone();
		c.d_props = d_props.clone();
		return c;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof OccSourceObj))
			return;
		// Between the pause and the resume, the name (through the base restore), a clone of the
		// other source's props and its enabled flag are copied, followed by one changedEvt.
		pauseUpdates();
		super.restoreFrom(obj);
		d_props = ((OccSourceObj) obj).d_props.clone();
		d_enabled = ((OccSourceObj) obj).d_enabled;
		changedEvt();
		resumeUpdates();
	}
}
