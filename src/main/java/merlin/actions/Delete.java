package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/** Deletes model objects from their groups, as undoable entries. */
public class Delete {
	public enum DelStatus { SUCCESS, CANCELLED, NOTHING }

	/**
	 * Prepares deleting the objects and what goes with them (their entry points say what, e.g. the doors of a room that
	 * lead nowhere else), asking the user first if confirm; CANCELLED if an entry point forbids a delete (e.g. the last
	 * floor). The task returned deletes them and records the undo entry; run it inside an Undo entry, holding the
	 * model's write lock.
	 */
	public static Pair<DelStatus, Runnable> startUiDelete(MerlinApp app, MerlinData md, Collection<?> objs, boolean confirm) {
		Set<IMerlinObj> dels = new LinkedIdentityHashSet<>();
		List<IMerlinObj> todo = new ArrayList<>();
		for (Object obj : objs)
			if (obj instanceof ICompElement)
				todo.add((IMerlinObj) obj);
		while (!todo.isEmpty()) {
			IMerlinObj obj = todo.remove(0);
			if (!(md.hierarchy.getParent(obj) instanceof Composite) || !dels.add(obj))
				continue;
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
			if (ep != null) {
				Set<IMerlinObj> others = new LinkedIdentityHashSet<>();
				ep.getOtherDeleteObjs(md, others, obj);
				todo.addAll(others);
			}
		}
		if (dels.isEmpty())
			return new Pair<>(DelStatus.NOTHING, () -> {});
		for (IMerlinObj obj : dels) {
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
			try {
				if (ep != null)
					ep.checkDelete(md, obj, dels);
			} catch (Exception e) {
				if (app != null)
					app.error(Intl.intl("Delete"), e.getMessage());
				return new Pair<>(DelStatus.CANCELLED, () -> {});
			}
		}
		if (confirm && JOptionPane.showConfirmDialog(app.getActiveFrame(),
				String.format(Intl.intl("Delete %d object(s)?"), dels.size()), Intl.intl("Confirm Delete"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return new Pair<>(DelStatus.CANCELLED, () -> {});
		return new Pair<>(DelStatus.SUCCESS, () -> {
			for (IMerlinObj obj : dels) {
				Object parent = md.hierarchy.getParent(obj);
				if (!(parent instanceof Composite))
					continue;	// removed with its group
				int ix = ((Composite<?>) parent).indexOf((ICompElement) obj);
				EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
				// the entry point also takes the object out of its connections (a door out of its rooms)
				boolean removed = ep != null ? ep.delete(md, obj) : ((Composite<?>) parent).remove((ICompElement) obj);
				if (removed)
					Undo.insertEntry(md, new Undo.InsertOp<ICompElement>(cast(parent), List.of((ICompElement) obj), ix));
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static Composite<? super ICompElement> cast(Object c) {
		return (Composite<? super ICompElement>) c;
	}

	/** Deletes the objects as one undoable entry (asking first if confirm). */
	public static void uiDelete(MerlinApp app, MerlinData md, Collection<?> objs, boolean confirm) {
		Pair<DelStatus, Runnable> status;
		md.beginRead();
		try {
			status = startUiDelete(app, md, objs, confirm);
		} finally {
			md.endRead();
		}
		if (status.v1 != DelStatus.SUCCESS)
			return;
		md.beginWrite();
		Undo.begin(Intl.intl("Delete"));
		try {
			status.v2.run();
		} finally {
			Undo.end(md);
			md.endWrite();
		}
	}
}
