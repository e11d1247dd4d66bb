/*
 * Describes a behavior action that enrolls the occupant in an assisted evacuation team, held as
 * the single TEAM property. The team drives the displayed name and is reported as a required
 * dependency. It is swapped when the dependency system replaces that team object. Every later
 * write goes through set, which reports a change only when the team differs.
 */
package merlin.data.egress.scripting;

import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/** Makes the occupant a member of an assisted evacuation team that helps the occupants waiting for it. */
public class AssistOccupants extends AMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<AssistedEvacTeam> TEAM = new IPropertySet.Prop<>("AssistOccupants.TEAM", null);
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NamedMerlinObj.NAME, TEAM });

	private PropertySet d_props = new PropertySet();

	public AssistOccupants(AssistedEvacTeam team) {
		// Stored directly rather than through set, so construction reports no change; a null team
		// is allowed and gives the plain name.
		d_props.set(TEAM, team);
	}

	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		if (!Objects.equals(d_props.get(prop), value)) {
			d_props.set(prop, value);
			changedEvt(prop);
		}
	}

	@Override
	public String getName() {
		AssistedEvacTeam team = get(TEAM);
		// In the untranslated text, a team named Crew gives Assist Occupants <Crew>.
		return team == null ? Intl.intl("Assist Occupants") : String.format(Intl.intl("Assist Occupants <%s>"), team.getName());
	}

	@Override
	public void setName(String name) {
		// The name follows the team.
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
		if (property == NamedMerlinObj.NAME)
			return getName();
		if (property == TEAM)
			return get(TEAM);
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == TEAM)
			set(TEAM, (AssistedEvacTeam) value);
	}

	@Override
	public AssistOccupants clone() {
		AssistOccupants clone = (AssistOccupants) super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof AssistOccupants)
			set(TEAM, ((AssistOccupants) obj).get(TEAM));
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Registers the team with a REQUIRED link, whereas the go-to actions use WEAK links.
		deps.add(DLink.REQUIRED, get(TEAM));
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		// Only a replacement of the very team object held is applied; the replacement is cast to a
		// team, so it must be a team or null.
		if (old == get(TEAM))
			set(TEAM, (AssistedEvacTeam) replacement);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		AssistedEvacTeam a = get(TEAM), b = ((AssistOccupants) o).get(TEAM);
		// Null-safe: two unset teams match, one unset team never matches a set one, otherwise the
		// teams' own surrogateEquals decides.
		return a == null ? b == null : a.surrogateEquals(b);
	}
}
