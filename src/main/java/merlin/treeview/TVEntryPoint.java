package merlin.treeview;

import java.util.Collections;
import java.util.List;

import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

/** How objects of a kind appear in the model tree: name, parent, children, renaming. */
public class TVEntryPoint<T> {
	public String getName(MerlinData md, T obj) {
		return obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj);
	}

	/** Renames the object, undoably. */
	public void setName(MerlinData md, T obj, String name) {
		if (obj instanceof INamed)
			Undo.insertEntry(md, rename((INamed) obj, name));
	}

	/** Names the object and returns the undo entry that puts the old name back. */
	private static Undo.UndoOp rename(INamed obj, String name) {
		String old = obj.getName();
		obj.setName(name);
		return new Undo.UndoOp() {
			@Override
			public Undo.UndoOp perform(MerlinSelectionModel sel) {
				return rename(obj, old);
			}
		};
	}

	public boolean isLeaf(MerlinData md, T obj) {
		return !(obj instanceof Composite) && !(obj instanceof MerlinData);
	}

	/** The tree parent: the model for a root group. */
	public Object getParent(MerlinData md, T obj) {
		return obj instanceof MerlinData ? null : md.hierarchy.getParent(obj);
	}

	public List<?> getChildren(MerlinData md, T obj) {
		if (obj instanceof MerlinData)
			return ((MerlinData) obj).getRoots();
		if (obj instanceof Composite)
			return ((Composite<?>) obj).getChildren();
		return Collections.emptyList();
	}
}
