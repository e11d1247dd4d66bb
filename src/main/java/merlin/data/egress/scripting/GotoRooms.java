/*
 * Describes a behavior action that sends occupants to one of a set of rooms, or, with no rooms and
 * anyAllowed set, to any room its filter accepts. The rooms sit in an identity set that is copied
 * on each set and on clone. Only setRooms fires a change event (PROP_ROOMS). The generated name is
 * chosen from the room count, the filter class and the flag. Dependency tracking holds the rooms
 * weakly, and replaceDependency rebuilds the set through setRooms.
 */
package merlin.data.egress.scripting;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Sends occupants to one of the given rooms. With no rooms and anyAllowed, any room the filter accepts will do
 * (e.g. any refuge room, see RefugeFilter).
 */
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_ROOMS = "GotoRooms.ROOMS";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_ROOMS });

	/**
	 * This filter accepts every room. The intersection cast makes the lambda Serializable, so it
	 * can be saved with the action.
	 */
	private static final Predicate<IEgressOccupiable> ANY = (Predicate<IEgressOccupiable> & Serializable) r -> true;

	private Set<IEgressOccupiable> d_rooms;
	private boolean d_anyAllowed;
	private Predicate<IEgressOccupiable> d_filter;

	public GotoRooms(Set<? extends IEgressOccupiable> rooms, boolean anyAllowed, Predicate<IEgressOccupiable> filter) {
		super(null);
		d_rooms = new LinkedIdentityHashSet<>(rooms);
		d_anyAllowed = anyAllowed;
		// A null filter falls back to ANY, so d_filter is never null afterwards and
		// surrogateEquals can call getClass on it.
		d_filter = filter == null ? ANY : filter;
	}

	public Set<IEgressOccupiable> getRooms() {
		return Collections.unmodifiableSet(d_rooms);
	}

	public void setRooms(Set<? extends IEgressOccupiable> rooms) {
		d_rooms = new LinkedIdentityHashSet<>(rooms);
		changedEvt(PROP_ROOMS);
	}

	/** True if, with no rooms given, any room accepted by the filter may be used. */
	public boolean getAnyAllowed() {
		return d_anyAllowed;
	}

	public Predicate<IEgressOccupiable> getFilter() {
		return d_filter;
	}

	@Override
	public String getName() {
		String name = super.getName();
		if (name != null)
			return name;
		// The checks run in order. One room gives "Goto <room>". No rooms with a RefugeFilter
		// gives "Goto Refuge Rooms" even when anyAllowed is false. No rooms with anyAllowed gives
		// "Goto Any Room". Anything else gives "Goto Rooms".
		if (d_rooms.size() == 1)
			return String.format(Intl.intl("Goto %s"), d_rooms.iterator().next().getName());
		if (d_rooms.isEmpty() && d_filter instanceof RefugeFilter)
			return Intl.intl("Goto Refuge Rooms");
		if (d_rooms.isEmpty() && d_anyAllowed)
			return Intl.intl("Goto Any Room");
		return Intl.intl("Goto Rooms");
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
		if (property == PROP_ROOMS)
			return getRooms();
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else if (property == PROP_ROOMS)
			setRooms((Set<IEgressOccupiable>) value);
	}

	@Override
	public GotoRooms clone() {
		GotoRooms clone = (GotoRooms) super.clone();
		// Only the room set is copied. The flag is copied by value, and the filter reference is
		// shared with the clone.
		clone.d_rooms = new LinkedIdentityHashSet<>(d_rooms);
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoRooms))
			return;
		GotoRooms g = (GotoRooms) obj;
		pauseUpdates();
		setName(g.getSetName());
		// The flag and the filter are assigned directly and fire no event of their own. Only
		// setRooms below fires PROP_ROOMS.
		d_anyAllowed = g.d_anyAllowed;
		d_filter = g.d_filter;
		setRooms(g.d_rooms);
		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, d_rooms);
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>(d_rooms);
		rooms.remove(old);
		// A replacement that is not a room, such as null, just drops the old room from the set.
		if (replacement instanceof IEgressOccupiable)
			rooms.add((IEgressOccupiable) replacement);
		setRooms(rooms);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		GotoRooms g = (GotoRooms) o;
		// Filters are compared by class alone, so two filter instances of the same class count as
		// equal.
		return Objects.equals(getSetName(), g.getSetName()) && d_anyAllowed == g.d_anyAllowed
				&& d_filter.getClass() == g.d_filter.getClass() && theUtil.surrogateSetsEqual(d_rooms, g.d_rooms);
	}
}
