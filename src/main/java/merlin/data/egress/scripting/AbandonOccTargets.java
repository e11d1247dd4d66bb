/*
 * Describes a behavior action that releases reserved occupant targets, either the last one or all
 * of them, per the WHICH setting kept in a property set. The displayed name is derived from that
 * setting. Every write of WHICH, from setProperty or restoreFrom, goes through set, so a change is
 * reported only when the value differs.
 */
package merlin.data.egress.scripting;

import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/** Frees the occupant targets the occupant holds: the last one taken or all of them. */
public class AbandonOccTargets extends AMerlinObj implements IBehaviorAction {
	private static final long serialVersionUID = 1L;

	/** The names match the simulator's AbandonOccTargetsGoal.Which. */
	public enum Which {
		MOST_RECENT(Intl.intl("Most recent"), Intl.intl("Abandon the occupant target reserved last")),
		ALL(Intl.intl("All"), Intl.intl("Abandon every occupant target reserved"));

		public final String shortDesc;
		public final String longDesc;

		Which(String shortDesc, String longDesc) {
			this.shortDesc = shortDesc;
			this.longDesc = longDesc;
		}
	}

	/**
	 * Defaults to ALL, so a new action frees every reserved target.
	 */
	public static final IPropertySet.Prop<Which> WHICH = new IPropertySet.Prop<>("AbandonOccTargets.WHICH", Which.ALL);
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NamedMerlinObj.NAME, WHICH });

	private PropertySet d_props = new PropertySet();

	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		if (!Objects.equals(d_props.get(prop), value)) {
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}

	@Override
	public String getName() {
		return get(WHICH) == Which.ALL ? Intl.intl("Abandon All Occupant Targets") : Intl.intl("Abandon Last Occupant Target");
	}

	@Override
	public void setName(String name) {
		// The name follows the setting.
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
		// Returns true, whereas the go-to and assist actions return false here.
		return true;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NamedMerlinObj.NAME)
			return getName();
		if (property == WHICH)
			return get(WHICH);
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Only WHICH is writable; a NAME write or any other key is silently ignored.
		if (property == WHICH)
			set(WHICH, (Which) value);
	}

	@Override
	public AbandonOccTargets clone() {
		AbandonOccTargets clone = (AbandonOccTargets) super.clone();
		// Gives the clone its own property set, so setting WHICH on one copy does not change the
		// other.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof AbandonOccTargets)
			set(WHICH, ((AbandonOccTargets) obj).get(WHICH));
	}

	@Override
	public boolean surrogateEquals(Object o) {
		// Requires the exact same class and the same WHICH constant; enum identity makes ==
		// sufficient.
		return o == this || (o != null && o.getClass() == getClass() && get(WHICH) == ((AbandonOccTargets) o).get(WHICH));
	}
}
