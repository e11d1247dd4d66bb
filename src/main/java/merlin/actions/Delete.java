package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Pair;

/** Deletes model objects from their groups, as undoable entries. */
public class Delete {
	public enum DelStatus { SUCCESS, CANCELLED, NOTHING }

	/**
	 * Prepares deleting the objects (asking the user first if confirm): the task returned deletes them and records the
	 * undo entry; run it inside an Undo entry, holding the model's write lock.
	 */
	public static Pair<DelStatus, Runnable> startUiDelete(MerlinApp app, MerlinData md, Collection<?> objs, boolean confirm) {
		List<ICompElement> dels = new ArrayList<>();
		for (Object obj : objs)
			if (obj instanceof ICompElement && md.hierarchy.getParent(obj) instanceof Composite)
				dels.add((ICompElement) obj);
		if (dels.isEmpty())
			return new Pair<>(DelStatus.NOTHING, () -> {});
		if (confirm && JOptionPane.showConfirmDialog(app.getActiveFrame(),
				String.format(Intl.intl("Delete %d object(s)?"), dels.size()), Intl.intl("Confirm Delete"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return new Pair<>(DelStatus.CANCELLED, () -> {});
		return new Pair<>(DelStatus.SUCCESS, () -> {
			for (ICompElement obj : dels) {
				Composite<?> parent = (Composite<?>) md.hierarchy.getParent(obj);
				if (parent == null)
					continue;	// removed with its group
				Undo.insertEntry(md, new Undo.RemoveOp(parent, List.of(obj)).perform(md.selection));
			}
		});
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
