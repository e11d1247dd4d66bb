/*
 * Describes the terminal behavior action that sends occupants to a chosen set of exit doors, kept
 * in an identity-based linked set that is copied on every write. With no stored name, the
 * displayed name is derived from the exits. The set is registered as a weak dependency and edited
 * when the dependency system replaces or drops a door.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.EgressDoor;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** Sends occupants out of the model through the given exits (any exit when the set is empty). */
public class GotoExits extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<Set<EgressDoor>> PROP_EXITS = new IPropertySet.Prop<>("GotoExits.EXITS", Collections.emptySet());
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_EXITS });

	private Set<EgressDoor> d_exits;

	public GotoExits(Set<EgressDoor> exits) {
		// A null name means getName derives the label from the exits until a name is set.
		super(null);
		d_exits = new LinkedIdentityHashSet<>(exits);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> prop) {
		// Exits are handed out as a read-only view; any other key gets its default value.
		return prop == PROP_EXITS ? (T) Collections.unmodifiableSet(d_exits) : prop.defVal;
	}

	public void setExits(Set<EgressDoor> exits) {
		// Compares using the caller's set's equals, then stores a fresh copy, so later changes to
		// the argument do not reach this action.
		if (!exits.equals(d_exits)) {
			d_exits = new LinkedIdentityHashSet<>(exits);
			changedEvt(PROP_EXITS);
		}
	}

	@Override
	public String getName() {
		String name = super.getName();
		if (name != null)
			return name;
		if (d_exits.isEmpty())
			return Intl.intl("Goto Any Exit");
		if (d_exits.size() == 1)
			return String.format(Intl.intl("Goto %s"), d_exits.iterator().next().getName());
		return Intl.intl("Goto Exits");
	}

	@Override
	public boolean mustBeLast() {
		// True, so Behavior.add inserts other actions ahead of this one.
		return true;
	}

	@Override
	public boolean isTerminal() {
		return true;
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
		if (property == PROP_EXITS)
			return get(PROP_EXITS);
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else if (property == PROP_EXITS)
			setExits((Set<EgressDoor>) value);
	}

	@Override
	public GotoExits clone() {
		GotoExits clone = (GotoExits) super.clone();
		clone.d_exits = new LinkedIdentityHashSet<>(d_exits);
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoExits))
			return;
		pauseUpdates();
		// getSetName takes only the explicitly set name, which may be null, so a derived label is
		// not frozen into this copy.
		setName(((GotoExits) obj).getSetName());
		setExits(((GotoExits) obj).d_exits);
		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, d_exits);
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		Set<EgressDoor> exits = new LinkedIdentityHashSet<>(d_exits);
		// Example: exits {A, B} with A replaced by C give {B, C}; a replacement that is not a
		// door, such as null, only removes A.
		exits.remove(old);
		if (replacement instanceof EgressDoor)
			exits.add((EgressDoor) replacement);
		setExits(exits);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		GotoExits g = (GotoExits) o;
		return Objects.equals(getSetName(), g.getSetName()) && theUtil.surrogateSetsEqual(d_exits, g.d_exits);
	}
}
