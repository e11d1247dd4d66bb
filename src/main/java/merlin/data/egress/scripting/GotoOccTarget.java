/*
 * Describes a behavior action that sends occupants to one of a set of occupant targets. It also
 * holds a target filter and distance and priority preferences, all in one property set. Any Prop
 * key can be read or written through getProperty and setProperty, and restoreFrom copies every
 * public static Prop on the class. The target set is registered as a weak dependency and edited
 * when a target is replaced or dropped.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** Sends occupants to one of the given occupant targets, chosen by distance and priority. */
public class GotoOccTarget extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/** Which target to take among the free ones; the names match the simulator's OccTargetGoal. */
	public enum DistancePref { RANDOM, NEAREST }
	public enum PriorityPref { NONE, LOWER, HIGHER }

	// The keys are those of the older GotoOccLoc action, so its files still read.
	public static final IPropertySet.Prop<Predicate<OccTarget>> PROP_FILTER =
			new IPropertySet.Prop<>("GotoOccLoc.FILTER", (Predicate<OccTarget> & Serializable) t -> true);
	public static final IPropertySet.Prop<Set<OccTarget>> PROP_TARGETS = new IPropertySet.Prop<>("GotoOccLoc.TARGETS", Collections.emptySet());
	public static final IPropertySet.Prop<DistancePref> PROP_DIST_PREF = new IPropertySet.Prop<>("GotoOccTarget.DIST_PREF", DistancePref.RANDOM);
	public static final IPropertySet.Prop<PriorityPref> PROP_PRIORITY_PREF = new IPropertySet.Prop<>("GotoOccTarget.PRIORITY_PREF", PriorityPref.NONE);
	/**
	 * The filter is left out of this list, though getProperty and setProperty still accept it as a
	 * key.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_TARGETS, PROP_DIST_PREF, PROP_PRIORITY_PREF });
	/**
	 * Collected once from this class's public static Prop fields, so it includes the filter as
	 * well as the listed properties; restoreFrom copies each of them.
	 */
	private static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(GotoOccTarget.class);

	private PropertySet d_props = new PropertySet();

	public GotoOccTarget(Predicate<OccTarget> filter, Set<OccTarget> targets) {
		super(null);
		// A null filter keeps the default, which accepts every target; null targets become an
		// empty set, and given targets are copied.
		if (filter != null)
			d_props.set(PROP_FILTER, filter);
		d_props.set(PROP_TARGETS, targets == null ? new LinkedIdentityHashSet<>() : new LinkedIdentityHashSet<>(targets));
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		if (!Objects.equals(d_props.get(prop), value)) {
			// Reached only when the value differs from the current one, so equal writes report
			// nothing.
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}

	@Override
	public String getName() {
		String name = super.getName();
		if (name != null)
			return name;
		Set<OccTarget> targets = get(PROP_TARGETS);
		// Only a single target names the action; zero or several targets give the generic label.
		if (targets.size() == 1)
			return String.format(Intl.intl("Goto %s"), targets.iterator().next().getName());
		return Intl.intl("Goto Occupant Targets");
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		// Any Prop key is looked up in the property set, including the filter, which PROP_TYPES
		// does not list.
		if (property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop<?>) property);
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else if (property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop<T>) property, value);
	}

	@Override
	public GotoOccTarget clone() {
		GotoOccTarget clone = (GotoOccTarget) super.clone();
		clone.d_props = d_props.clone();
		// Replaces the targets in the cloned property set with a fresh copy, so adding or removing
		// targets on one copy leaves the other alone.
		clone.d_props.set(PROP_TARGETS, new LinkedIdentityHashSet<>(get(PROP_TARGETS)));
		return clone;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoOccTarget))
			return;
		GotoOccTarget g = (GotoOccTarget) obj;
		pauseUpdates();
		setName(g.getSetName());
		// Each collected key is copied through set inside the paused bracket, so only differing
		// values are reported.
		for (IPropertySet.Prop prop : ALL_PROPS)
			set(prop, g.get(prop));
		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, get(PROP_TARGETS));
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		Set<OccTarget> targets = new LinkedIdentityHashSet<>(get(PROP_TARGETS));
		// Works as in GotoExits: the old target is removed and an OccTarget replacement is
		// appended; any other replacement just drops it.
		targets.remove(old);
		if (replacement instanceof OccTarget)
			targets.add((OccTarget) replacement);
		set(PROP_TARGETS, targets);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		GotoOccTarget g = (GotoOccTarget) o;
		// The filter is not compared, so actions that differ only in their filter are equal here.
		return Objects.equals(getSetName(), g.getSetName()) && get(PROP_DIST_PREF) == g.get(PROP_DIST_PREF)
				&& get(PROP_PRIORITY_PREF) == g.get(PROP_PRIORITY_PREF) && theUtil.surrogateSetsEqual(get(PROP_TARGETS), g.get(PROP_TARGETS));
	}
}
