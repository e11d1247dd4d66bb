package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/** The objects the user selected in a model. Selecting a group selects what is in it ("deep" selection). */
public class MerlinSelectionModel {
	private final MerlinData d_md;
	private Set<Object> d_selected = new LinkedIdentityHashSet<>();

	public MerlinSelectionModel(MerlinData md) {
		d_md = md;
	}

	/** The selected objects. */
	public Set<Object> get() {
		return Collections.unmodifiableSet(d_selected);
	}

	public boolean isEmpty() {
		return d_selected.isEmpty();
	}

	public boolean isSelected(Object obj) {
		return d_selected.contains(obj);
	}

	/** Replaces the selection. */
	public void selectAll(Collection<?> objs) {
		d_selected = new LinkedIdentityHashSet<>(objs);
		d_md.getEvents().changed(d_md, MerlinData.SELECTION_CHANGED);
	}

	/** The selected objects of the type and the objects of the type inside selected groups. */
	public <T> List<T> flatten(Class<T> type) {
		Set<T> out = new LinkedIdentityHashSet<>();
		for (Object o : d_selected) {
			if (type.isInstance(o))
				out.add(type.cast(o));
			if (o instanceof Composite)
				out.addAll(((Composite<?>) o).flatten(type));
		}
		return new ArrayList<>(out);
	}

	public <T> Set<T> getDeepSelected(Class<T> type) {
		return new LinkedIdentityHashSet<>(flatten(type));
	}

	/** The selected objects of the type that the filter accepts. */
	public <T> List<T> get(Class<T> type, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Object o : d_selected)
			if (type.isInstance(o) && filter.test(type.cast(o)))
				out.add(type.cast(o));
		return out;
	}

	/** True if no object of the type is selected. */
	public boolean isEmpty(Class<?> type) {
		for (Object o : d_selected)
			if (type.isInstance(o))
				return false;
		return true;
	}

	public boolean isDeepEmpty(Class<?> type) {
		return flatten(type).isEmpty();
	}
}
