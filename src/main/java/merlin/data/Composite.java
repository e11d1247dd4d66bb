package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * A named group of model elements. Members may be elements of type T or sub-groups (other Composites); the
 * filter says which elements the group accepts. Adding an element puts it into this group's model.
 */
public class Composite<T extends ICompElement> extends NamedMerlinObj implements ICompElement, ISurrogate {
	private static final long serialVersionUID = 1L;

	private static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, MerlinData.VISIBILITY });

	private List<ICompElement> d_members = new ArrayList<>();
	private boolean d_visible = true;

	public Composite(String name) {
		super(name);
	}

	/** Which elements (members and sub-groups) this group accepts. */
	public Predicate<ICompElement> getFilter() {
		return e -> true;
	}

	/** A new empty sub-group of this kind, or null if this group has none. */
	public Composite<?> newGroup(String name) {
		return new Composite<>(name);
	}

	public boolean canAddGroup() {
		return newGroup(getNewGroupName()) != null;
	}

	public String getNewGroupName() {
		return Intl.intl("Group");
	}

	/** The direct members, in order (read only). */
	public List<ICompElement> getMembers() {
		return Collections.unmodifiableList(d_members);
	}

	/** The direct members (as the model tree shows them). */
	public List<ICompElement> getChildren() {
		return getMembers();
	}

	/** The direct members of the type. */
	public <X> List<X> getMembers(Class<X> type) {
		List<X> out = new ArrayList<>();
		for (ICompElement e : d_members)
			if (type.isInstance(e))
				out.add(type.cast(e));
		return out;
	}

	/** Every element below this group (sub-groups and their members too) of the type, depth first. */
	public <X> List<X> getDeepMembers(Class<X> type) {
		List<X> out = new ArrayList<>();
		for (ICompElement e : d_members) {
			if (type.isInstance(e))
				out.add(type.cast(e));
			if (e instanceof Composite)
				out.addAll(((Composite<?>) e).getDeepMembers(type));
		}
		return out;
	}

	/** The objects below this group (inside sub-groups and composite objects too) of the type; plain sub-groups are left out. */
	public <X> List<X> flatten(Class<X> type) {
		return flatten(type, x -> true);
	}

	/** The objects below this group of the type that the filter accepts; plain sub-groups are left out. */
	public <X> List<X> flatten(Class<X> type, Predicate<? super X> filter) {
		List<X> out = new ArrayList<>();
		flatten(type, filter, out);
		return out;
	}

	private <X> void flatten(Class<X> type, Predicate<? super X> filter, List<X> out) {
		for (ICompElement e : d_members) {
			if (type.isInstance(e) && e.getClass() != getClass() && filter.test(type.cast(e)))
				out.add(type.cast(e));
			if (e instanceof Composite)
				((Composite<?>) e).flatten(type, filter, out);
		}
	}

	public boolean isEmpty() {
		return d_members.isEmpty();
	}

	public int size() {
		return d_members.size();
	}

	public boolean contains(ICompElement obj) {
		return d_members.contains(obj);
	}

	public int indexOf(ICompElement obj) {
		return d_members.indexOf(obj);
	}

	public void add(ICompElement obj) {
		insert(d_members.size(), obj);
	}

	/** Puts the elements, in order, at the index. */
	public void insert(Collection<? extends ICompElement> objs, int index) {
		pauseUpdates();
		for (ICompElement obj : objs)
			insert(index++, obj);
		resumeUpdates();
	}

	public void addAll(Collection<? extends ICompElement> objs) {
		pauseUpdates();
		for (ICompElement obj : objs)
			add(obj);
		resumeUpdates();
	}

	/** Puts the element at the index, taking it out of its former place (in this group or another). */
	protected void insert(int index, ICompElement obj) {
		IMerlinObj from = obj.getParent();
		if (from instanceof Composite && from != this && ((Composite<?>) from).d_members.remove(obj)) {
			from.changedEvt(MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED);
			((Composite<?>) from).doModify();
			obj.changedEvt(MerlinData.PARENT_CHANGED);
		}
		int old = d_members.indexOf(obj);
		if (old >= 0) {
			d_members.remove(old);
			if (old < index)
				index--;
		}
		d_members.add(Math.min(index, d_members.size()), obj);
		obj.setDomain(getDomain(), this);
		MerlinData md = getDomain();
		if (md != null && old < 0) {
			pauseUpdates(); // one batch: the tree sees the new member with its index
			md.addedDeep(obj);
			changedEvt(MerlinData.CHILD_ADDED, MerlinData.CHILDREN_CHANGED);
			resumeUpdates();
		} else
			changedEvt(MerlinData.CHILDREN_CHANGED);
		doModify();
	}

	/** Called after the members changed. */
	protected void doModify() {
	}

	public boolean remove(ICompElement obj) {
		if (!d_members.remove(obj))
			return false;
		MerlinData md = getDomain();
		if (md != null)
			md.removedDeep(obj);
		obj.setDomain(null, null);
		changedEvt(MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED);
		doModify();
		return true;
	}

	public void removeAll(Collection<? extends ICompElement> objs) {
		pauseUpdates();
		for (ICompElement obj : new ArrayList<>(objs))
			remove(obj);
		resumeUpdates();
	}

	public void clear() {
		removeAll(d_members);
	}

	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {
		super.setDomain(domain, parent);
		for (ICompElement e : d_members)
			e.setDomain(domain, this);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	/** Shows or hides the group and everything in it. */
	@Override
	public void setVisible(boolean visible) {
		pauseUpdates();
		for (ICompElement e : d_members)
			e.setVisible(visible);
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
		resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		return super.getProperty(property);
	}

	@Override
	public <X> void setProperty(Object property, X value) {
		if (property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else
			super.setProperty(property, value);
	}

	/** A snapshot of the name, visibility and member list (the members themselves are not copied). */
	@Override
	public Object getRestoreObj() {
		Composite<?> c = (Composite<?>) super.clone();
		c.d_members = new ArrayList<>(d_members);
		return c;
	}

	/** Puts back the name, visibility and member list of a snapshot. */
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof Composite))
			return;
		Composite<?> c = (Composite<?>) obj;
		pauseUpdates();
		setName(c.getName());
		List<ICompElement> members = new ArrayList<>(c.d_members);
		for (ICompElement e : new ArrayList<>(d_members))
			if (!members.contains(e))
				remove(e);
		for (int i = 0; i < members.size(); i++)
			insert(i, members.get(i));
		d_visible = c.d_visible;
		changedEvt(MerlinData.VISIBILITY);
		resumeUpdates();
	}

	/** A copy of the group with copies of all its members. */
	@Override
	public Object clone() {
		Composite<?> c = (Composite<?>) super.clone();
		c.d_members = new ArrayList<>();
		for (ICompElement e : d_members) {
			ICompElement ec = (ICompElement) e.clone();
			c.d_members.add(ec);
			ec.setDomain(null, c);
		}
		return c;
	}

	@Override
	public boolean surrogateEquals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		Composite<?> c = (Composite<?>) obj;
		return Objects.equals(getName(), c.getName()) && theUtil.surrogateListsEqual(d_members, c.d_members);
	}
}
