/*
 * Holds the destinations a behavior action sends occupants to, as queues and queue groups in one
 * set compared by identity and kept in insertion order. getQueues flattens the groups so each
 * queue appears once. The property keys NAME and PROP_DESTINATIONS route generic get and set calls
 * to the typed accessors. Each change to the set goes through setDestinations, which fires
 * PROP_DESTINATIONS. The dependency hooks hold the set weakly and swap out a replaced destination.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** Sends occupants into a queue: the chosen queues and the queues of the chosen queue groups. */
public class GotoQueue extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_DESTINATIONS = "GotoQueue.DESTINATIONS";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_DESTINATIONS });

	private Set<IGotoQueueDestination> d_dests;

	public GotoQueue(Set<? extends IGotoQueueDestination> destinations) {
		super(null);
		// The caller's set is copied into a new identity set, so later edits to the caller's set
		// do not reach this action.
		d_dests = new LinkedIdentityHashSet<>(destinations);
	}

	/** The queues and queue groups chosen. */
	public Set<IGotoQueueDestination> getDestinations() {
		// The view is read-only, so every change has to go through setDestinations and fire its
		// change event.
		return Collections.unmodifiableSet(d_dests);
	}

	public void setDestinations(Set<? extends IGotoQueueDestination> dests) {
		d_dests = new LinkedIdentityHashSet<>(dests);
		changedEvt(PROP_DESTINATIONS);
	}

	/** Every queue chosen directly or through a group. */
	public Set<QueueObject> getQueues() {
		Set<QueueObject> queues = new LinkedIdentityHashSet<>();
		// Destinations of any other type are skipped. A queue chosen both directly and through a
		// group is added once, because the result set compares by identity.
		for (IGotoQueueDestination d : d_dests) {
			if (d instanceof QueueObject)
				queues.add((QueueObject) d);
			else if (d instanceof QueueObjectComp)
				queues.addAll(((QueueObjectComp) d).flatten(QueueObject.class));
		}
		return queues;
	}

	@Override
	public String getName() {
		String name = super.getName();
		if (name != null)
			return name;
		// A name set by the user always wins. One destination gives "Goto <its name>", and zero or
		// several give the generic label.
		if (d_dests.size() == 1)
			return String.format(Intl.intl("Goto %s"), ((ICompElement) d_dests.iterator().next()).getName());
		return Intl.intl("Goto Queues");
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
		// Keys are compared with ==, so callers must pass these constants themselves, not equal
		// strings.
		if (property == NAME)
			return getName();
		if (property == PROP_DESTINATIONS)
			return getDestinations();
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else if (property == PROP_DESTINATIONS)
			setDestinations((Set<IGotoQueueDestination>) value);
	}

	@Override
	public GotoQueue clone() {
		GotoQueue clone = (GotoQueue) super.clone();
		// super.clone copies only the set reference, so a fresh set keeps edits to the clone out
		// of the original.
		clone.d_dests = new LinkedIdentityHashSet<>(d_dests);
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoQueue))
			return;
		pauseUpdates();
		// getSetName is used rather than getName, because getName would return the generated label
		// when no name is set.
		setName(((GotoQueue) obj).getSetName());
		setDestinations(((GotoQueue) obj).d_dests);
		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Each destination is registered as a weak dependency.
		deps.add(DLink.WEAK, d_dests);
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		// A copy is edited and passed to setDestinations, so a change event fires. A replacement
		// that is not a queue destination, such as null, simply removes the old one.
		Set<IGotoQueueDestination> dests = new LinkedIdentityHashSet<>(d_dests);
		dests.remove(old);
		if (replacement instanceof IGotoQueueDestination)
			dests.add((IGotoQueueDestination) replacement);
		setDestinations(dests);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		GotoQueue g = (GotoQueue) o;
		// Destinations are compared with surrogateSetsEqual, so two separate copies can count as
		// equal.
		return Objects.equals(getSetName(), g.getSetName()) && theUtil.surrogateSetsEqual(d_dests, g.d_dests);
	}
}
