/*
 * Behavior action in which occupants stay where they are until an assisted-evacuation team reaches
 * them. Its single property is the set of teams that occupants respond to. An empty set means any
 * team is accepted. Team objects are tracked as weak dependencies. When a team is replaced,
 * replaceDependency rebuilds the set and stores it through set, which fires a change event.
 * Equality for cycle-aware comparison is delegated to a surrogate set comparison over the teams.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Action indicating that an Occupant will wait in their current place until an AssistedEvacTeam comes to their
 * location.
 */
public class WaitForAssistance extends AMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;
	
	/** [Set<AssistedEvacTeam>] Only occupants assigned to team(s) in this set will respond to this behavior action. */
	public static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS = new IPropertySet.Prop<>("WaitForAssistance.TEAMS", Collections.emptySet());
	
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME, TEAMS});
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);
	
	/**
	 * All property values live in this holder. clone gives each copy its own holder, so editing a
	 * clone does not affect the original.
	 */
	private PropertySet d_props = new PropertySet();
	
	/**
	 * Constructor for WaitForAssistance.
	 * @param teams
	 *            Set<AssistedEvacTeam>, A set of teams for assigned occupants to wait for. Occupants assigned to teams
	 *            not in this list will not respond to this action in any way. An empty set will permit any assigned
	 *            occupant to respond regardless of assignment.
	 */
	public WaitForAssistance(Set<AssistedEvacTeam> teams) {
		super();
		// Because the parameter is already a Set, a non-null argument is stored as given, and the
		// caller's set is shared rather than copied.
		d_props.set(TEAMS, (teams instanceof Set) ? teams : new LinkedIdentityHashSet<>(teams));
	}
	
	public Predicate<AssistedEvacTeam> getTeamFilter() {
		Set<AssistedEvacTeam> teams = get(TEAMS); 
		// An empty set turns into an accept-all predicate. Otherwise only the listed teams pass.
		return (teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams));
	}
	
	@Override
	public WaitForAssistance clone() {
		WaitForAssistance clone = (WaitForAssistance) super.clone();
		clone.d_props = this.d_props.clone();
		return clone;
	}

	@Override
	public WaitForAssistance getRestoreObj() {
		return this.clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof WaitForAssistance)) return;
		WaitForAssistance ao = (WaitForAssistance) obj;
		pauseUpdates();
		// Every public static Prop declared on the class is copied from the source, with updates
		// paused so the copies apply together.
		for (IPropertySet.Prop prop : ALL_PROPS)
			d_props.setIfNotDefault(prop, ao.d_props.get(prop));
		resumeUpdates();
	}

	@Override
	public boolean mustBeLast() {return false;}

	@Override
	public boolean isTerminal() {return false;}

	@Override
	public boolean isImmediate() {return false;}

	@Override
	public String getName() {
		final Set<AssistedEvacTeam> teams = get(TEAMS);
		// One team shows its name, no teams shows "any team", and two or more fall back to the
		// generic label.
		if (teams.size() == 1)
			return String.format(Intl.intl("Wait for assistance <%s>"), teams.iterator().next().getName());
		else if (teams.isEmpty())
			return Intl.intl("Wait for assistance <any team>");
		else
			return Intl.intl("Wait for assistance");
	}

	@Override
	public void setName(final String name) {/*RO*/}
	
	@Override
	public Set<Object> getPropTypes(final int options) { return PROP_TYPES; }
	@Override
	public Object getProperty(final Object property) {
		// Any Prop key is served from the holder, not just those listed in PROP_TYPES.
		if (property instanceof IPropertySet.Prop)		return get((IPropertySet.Prop<?>) property);
		else if (property == NamedMerlinObj.NAME)			return getName();
		return ICompElement.NOT_SUPPORTED;
	}
	@Override
	public <T> void setProperty(final Object property, final T value) {
		if (property instanceof IPropertySet.Prop)		set((IPropertySet.Prop<T>) property, value);
		else if (property == NamedMerlinObj.NAME)			setName((String) value);
	}
	
	public <T> T get(final IPropertySet.Prop<T> prop) {
		return (T) d_props.get(prop);
	}
	public <T> void set(final IPropertySet.Prop<T> prop, final T value) {
		// The comparison is by identity, so storing an equal but distinct set still fires a change
		// event, while passing the same set instance does nothing.
		if (value != d_props.get(prop)) {
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert old != null;
		// Builds a new set so the stored one is never mutated. For example, with teams {A, B},
		// replacing A with C gives {B, C}. Replacing A with null gives {B}, and if the result is
		// empty the filter then accepts every team.
		Set<AssistedEvacTeam> newTeams = new LinkedIdentityHashSet<>(get(TEAMS));
		newTeams.remove(old);
		if (replacement != null && replacement instanceof AssistedEvacTeam)
			newTeams.add((AssistedEvacTeam) replacement);
		this.set(TEAMS, newTeams);
	}

	public void takeDepSnapshot(DepList deps) {
		// Each team is recorded as a weak link so that replaceDependency is called when that team
		// is replaced or removed.
		for (AssistedEvacTeam team : get(TEAMS))
			deps.add(DLink.WEAK, team);
	}
	
	private int surrogateHashCode() {
		int hash = 7;
		// The hash is accumulated in iteration order, so it depends on the order in which the
		// teams are iterated.
		for (AssistedEvacTeam team : get(TEAMS)) {
			hash = 31 * hash + theUtil.hashCode(team);
		}
		return hash;
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) return true;
		if (comparable == null || this.getClass() != comparable.getClass()) return false;
		WaitForAssistance comparableAction = (WaitForAssistance) comparable;
		
		// The decision is delegated to theUtil.surrogateSetsEqual, which receives comparedSet to
		// carry through the nested comparison.
		return theUtil.surrogateSetsEqual(this.get(TEAMS), comparableAction.get(TEAMS), comparedSet);
    }
}
