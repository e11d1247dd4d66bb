package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.IPropertySet;

/**
 * The undo history of each model. An entry is an operation that undoes a change; performing an operation returns the
 * operation that redoes it. Entries inserted between begin and end form one named entry.
 */
public class Undo {
	private static final Map<MerlinData, Deque<UndoOp>> s_history = new WeakHashMap<>();
	/** The entries undone, most recent first; a new change forgets them. */
	private static final Map<MerlinData, Deque<UndoOp>> s_redo = new WeakHashMap<>();
	private static final Deque<CompoundOp> s_open = new ArrayDeque<>();

	/** An undoable operation: perform does it and returns the operation that reverses it. */
	public static abstract class UndoOp {
		public abstract UndoOp perform(MerlinSelectionModel sel);
	}

	/** Several operations made as one, undone in reverse order. */
	private static class CompoundOp extends UndoOp {
		final String name;
		final List<UndoOp> ops = new ArrayList<>();

		CompoundOp(String name) {
			this.name = name;
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			CompoundOp redo = new CompoundOp(name);
			for (int m = ops.size() - 1; m >= 0; m--)
				redo.ops.add(ops.get(m).perform(sel));
			return redo;
		}
	}

	/** Puts an object's saved state back (and selects it if it was selected). */
	public static class RestoreOp extends UndoOp {
		private final IRestorable d_obj;
		private final Object d_momento;
		private final boolean d_select;

		public RestoreOp(IRestorable obj, Object momento, boolean select) {
			d_obj = obj;
			d_momento = momento;
			d_select = select;
		}

		@Override
		public RestoreOp perform(MerlinSelectionModel sel) {
			RestoreOp redo = new RestoreOp(d_obj, d_obj.getRestoreObj(), sel.isSelected(d_obj));
			d_obj.restoreFrom(d_momento);
			if (d_select)
				sel.selectAll(Collections.singletonList(d_obj));
			return redo;
		}

		public IRestorable getObj() {
			return d_obj;
		}

		public Object getMomento() {
			return d_momento;
		}

		public boolean getSelect() {
			return d_select;
		}
	}

	/** Inserts objects into a group at an index and selects them. */
	public static class InsertOp<T extends ICompElement> extends UndoOp {
		private final Composite<? super T> d_parent;
		private final List<ICompElement> d_objs;
		private final int d_ix;

		public InsertOp(Composite<? super T> parent, Collection<? extends ICompElement> objs, int ix) {
			d_parent = parent;
			d_objs = new ArrayList<>(objs);
			d_ix = ix;
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			d_parent.insert(d_objs, Math.min(d_ix, d_parent.getMembers().size()));
			sel.selectAll(d_objs);
			return new RemoveOp(d_parent, d_objs);
		}
	}

	/** Adds objects at the end of a group and selects them. */
	public static class AddOp extends UndoOp {
		private final Composite<?> d_parent;
		private final List<ICompElement> d_objs;

		/** The objects are the group's elements (the paste code hands them on as domain objects). */
		public AddOp(Composite<?> parent, Collection<?> objs) {
			d_parent = parent;
			d_objs = new ArrayList<>();
			for (Object o : objs)
				d_objs.add((ICompElement) o);
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			d_parent.addAll(d_objs);
			sel.selectAll(d_objs);
			return new RemoveOp(d_parent, d_objs);
		}
	}

	/** Removes objects from a group; reversed by inserting them back where they were. */
	static class RemoveOp extends UndoOp {
		private final Composite<?> d_parent;
		private final List<ICompElement> d_objs;

		RemoveOp(Composite<?> parent, Collection<? extends ICompElement> objs) {
			d_parent = parent;
			d_objs = new ArrayList<>(objs);
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			CompoundOp redo = new CompoundOp(null);
			// CompoundOp performs the reinsertions in reverse, so each index is valid when it is used
			for (ICompElement obj : d_objs) {
				int ix = d_parent.indexOf(obj);
				if (ix < 0)
					continue;
				d_parent.remove(obj);
				redo.ops.add(new InsertOp<ICompElement>(cast(d_parent), Collections.singletonList(obj), ix));
			}
			return redo;
		}

		@SuppressWarnings("unchecked")
		private static Composite<? super ICompElement> cast(Composite<?> c) {
			return (Composite<? super ICompElement>) c;
		}
	}

	/** Sets a property of objects back to the recorded values. */
	private static class PropRestoreOp extends UndoOp {
		private final List<IMerlinObj> d_objs;
		private final Object d_prop;
		private final List<Object> d_vals = new ArrayList<>();

		PropRestoreOp(Collection<? extends IMerlinObj> objs, Object prop) {
			d_objs = new ArrayList<>(objs);
			d_prop = prop;
			for (IMerlinObj obj : d_objs)
				d_vals.add(get(obj, prop));
		}

		@Override
		public UndoOp perform(MerlinSelectionModel sel) {
			PropRestoreOp redo = new PropRestoreOp(d_objs, d_prop);
			for (int m = 0; m < d_objs.size(); m++)
				set(d_objs.get(m), d_prop, d_vals.get(m));
			return redo;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Object get(IMerlinObj obj, Object prop) {
			if (obj instanceof IPropertySet && prop instanceof IPropertySet.Prop)
				return ((IPropertySet) obj).get((IPropertySet.Prop) prop);
			return obj.getProperty(prop);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static void set(IMerlinObj obj, Object prop, Object val) {
			if (obj instanceof IPropertySet && prop instanceof IPropertySet.Prop)
				((IPropertySet) obj).set((IPropertySet.Prop) prop, val);
			else
				obj.setProperty(prop, val);
		}
	}

	/** Starts a named entry; entries inserted until the matching end are undone together. */
	public static void begin(String name) {
		s_open.push(new CompoundOp(name));
	}

	public static void end(MerlinData md) {
		CompoundOp op = s_open.pop();
		if (!op.ops.isEmpty())
			insertEntry(md, op);
	}

	/** Records an operation that undoes a change just made. */
	public static void insertEntry(MerlinData md, UndoOp op) {
		if (!s_open.isEmpty()) {
			s_open.peek().ops.add(op);
			return;
		}
		synchronized (s_history) {
			s_history.computeIfAbsent(md, k -> new ArrayDeque<>()).push(op);
			s_redo.remove(md);
		}
	}

	/** Takes back the last entry (none: nothing happens); redo does it again. */
	public static void undo(MerlinData md) {
		perform(md, s_history, s_redo);
	}

	public static void redo(MerlinData md) {
		perform(md, s_redo, s_history);
	}

	/** Performs the latest entry of from and records what reverses it in to. */
	private static void perform(MerlinData md, Map<MerlinData, Deque<UndoOp>> from, Map<MerlinData, Deque<UndoOp>> to) {
		md.beginWrite();
		try {
			UndoOp op;
			synchronized (s_history) {
				Deque<UndoOp> ops = from.get(md);
				op = ops == null ? null : ops.poll();
			}
			if (op == null)
				return;
			UndoOp back = op.perform(md.selection);
			synchronized (s_history) {
				to.computeIfAbsent(md, k -> new ArrayDeque<>()).push(back);
			}
		} finally {
			md.endWrite();
		}
	}

	/** Forgets the history: what was done before can no longer be undone (e.g. another model was loaded). */
	public static void insertEntry_breakChain(MerlinData md) {
		synchronized (s_history) {
			s_history.remove(md);
			s_redo.remove(md);
		}
	}

	/** Records that the objects were just added to parent (undo removes them). */
	public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, Collection<? extends ICompElement> objs) {
		insertEntry(md, new RemoveOp(parent, objs));
	}

	/** Records the current state of the objects, before they are changed. */
	public static void insertUndoEntry_restore(MerlinData md, Collection<? extends IRestorable> objs) {
		for (IRestorable obj : objs)
			insertUndoEntry_restore(md, obj);
	}

	public static void insertUndoEntry_restore(MerlinData md, IRestorable obj) {
		insertEntry(md, new RestoreOp(obj, obj.getRestoreObj(), md.selection.isSelected(obj)));
	}

	/** Records the current value of one property of the objects, before it is changed. */
	public static void insertUndoEntry_propRestore(MerlinData md, Collection<? extends IMerlinObj> objs, Object prop) {
		insertEntry(md, new PropRestoreOp(objs, prop));
	}
}
