/*
 * An assisted evacuation team keeps an ordered occupant list exposed as the PROP_OCC_ASSIST_ORDER
 * property. Reads return a copy, and writes store a copy and fire a change. clone copies the list,
 * and restoreFrom writes it back through setProperty. The list is registered as a weak dependency,
 * so replaceDependency swaps or drops an occupant that is replaced or deleted. surrogateEquals
 * compares the name and the list.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** An assisted evacuation team: its members assist the listed occupants, in order. */
public class AssistedEvacTeam extends NamedMerlinObj implements ICompElement, ISurrogate, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/** The occupants to assist, in the order they are helped. */
	public static final IPropertySet.Prop<List<EgressAgent>> PROP_OCC_ASSIST_ORDER = new IPropertySet.Prop<>("AssistedEvacTeam.OCC_ASSIST_ORDER", List.of());
	/**
	 * These are the properties offered for editing: the name and the assist order.
	 */
	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, PROP_OCC_ASSIST_ORDER });

	private List<EgressAgent> d_order = new ArrayList<>();

	public AssistedEvacTeam(String name) {
		super(name);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		// A fresh copy is returned, so callers cannot change the internal list. Any other prop
		// gives its default value.
		return prop == PROP_OCC_ASSIST_ORDER ? (T) new ArrayList<>(d_order) : prop.defVal;
	}

	@Override
	public Object getProperty(Object property) {
		return property == PROP_OCC_ASSIST_ORDER ? getProperty(PROP_OCC_ASSIST_ORDER) : super.getProperty(property);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_OCC_ASSIST_ORDER) {
			// A copy is stored. A null value throws NullPointerException from the ArrayList
			// constructor.
			d_order = new ArrayList<>((List<EgressAgent>) value);
			changedEvt(property);
		} else
			super.setProperty(property, value);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public AssistedEvacTeam clone() {
		AssistedEvacTeam clone = (AssistedEvacTeam) super.clone();
		// The clone gets its own list, but the agents in it are the same objects.
		clone.d_order = new ArrayList<>(d_order);
		return clone;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof AssistedEvacTeam))
			return;
		// The order goes through setProperty so a change event fires; pausing batches it with the
		// name restore.
		pauseUpdates();
		super.restoreFrom(obj);
		setProperty(PROP_OCC_ASSIST_ORDER, ((AssistedEvacTeam) obj).d_order);
		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		deps.add(DLink.WEAK, d_order);
	}

	/** A deleted occupant leaves the list (or is swapped for its replacement). */
	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		List<EgressAgent> order = new ArrayList<>(d_order);
		// Only the first matching entry is handled. Example: with [A,B,C] and B deleted, the
		// result is [A,C]; with agent D as the replacement, it is [A,D,C]. An occupant not in the
		// list fires nothing.
		int ix = order.indexOf(old);
		if (ix < 0)
			return;
		if (replacement instanceof EgressAgent)
			order.set(ix, (EgressAgent) replacement);
		else
			order.remove(ix);
		setProperty(PROP_OCC_ASSIST_ORDER, order);
	}

	@Override
	public boolean surrogateEquals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		AssistedEvacTeam t = (AssistedEvacTeam) o;
		// Lists are compared with surrogateListsEqual, after the class check above.
		return Objects.equals(getName(), t.getName()) && theUtil.surrogateListsEqual(d_order, t.d_order);
	}
}
