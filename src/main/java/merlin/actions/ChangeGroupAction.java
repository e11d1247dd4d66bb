package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Moves objects to another group of the same model tree (drag and drop in the tree). */
public class ChangeGroupAction {

	/** The groups all the objects may move to: groups of their common root that accept them and are not inside them. */
	public static Set<Composite<?>> getValidChangeGroups(MerlinData md, Collection<? extends ICompElement> objs) {
		Set<Composite<?>> result = new LinkedIdentityHashSet<>();
		Object root = null;
		for (ICompElement obj : objs) {
			Object[] path = md.hierarchy.getPath(obj);
			if (path == null || path.length < 2)
				return result;
			if (root != null && root != path[1])
				return result;
			root = path[1];
		}
		if (!(root instanceof Composite))
			return result;
		List<Composite<?>> groups = new ArrayList<>();
		collectGroups((Composite<?>) root, groups);
		for (Composite<?> group : groups) {
			boolean ok = true;
			for (ICompElement obj : objs)
				if (group == obj || md.hierarchy.isDescendent(obj, group) || !group.getFilter().test(obj)) {
					ok = false;
					break;
				}
			if (ok)
				result.add(group);
		}
		return result;
	}

	private static void collectGroups(Composite<?> group, List<Composite<?>> out) {
		out.add(group);
		for (ICompElement e : group.getMembers())
			if (e instanceof Composite)
				collectGroups((Composite<?>) e, out);
	}

	/** Moves the objects, in order, into target starting at insertPos; records the undo entries. */
	public static void move(MerlinData md, Collection<? extends ICompElement> objs, Composite<?> target, int insertPos) {
		int ix = insertPos;
		for (ICompElement obj : objs) {
			Object parent = md.hierarchy.getParent(obj);
			if (parent instanceof Composite) {
				Composite<?> from = (Composite<?>) parent;
				if (from == target && from.indexOf(obj) < ix)
					ix--;	// the object leaves a place before the insertion point
				Undo.insertEntry(md, new Undo.RemoveOp(from, Collections.singletonList(obj)).perform(md.selection));
			}
			ix = Math.max(0, Math.min(ix, target.getMembers().size()));
			Undo.insertEntry(md, new Undo.InsertOp<ICompElement>(cast(target), Collections.singletonList(obj), ix).perform(md.selection));
			ix++;
		}
	}

	@SuppressWarnings("unchecked")
	private static Composite<? super ICompElement> cast(Composite<?> c) {
		return (Composite<? super ICompElement>) c;
	}
}
