package merlin.treeview;

import java.util.Collections;
import java.util.List;

import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;

/** How objects of a kind appear in the model tree: name, parent, children, renaming. */
public class TVEntryPoint<T> {
	public String getName(MerlinData md, T obj) {
		return obj instanceof INamed ? ((INamed) obj).getName() : String.valueOf(obj);
	}

	public void setName(MerlinData md, T obj, String name) {
		if (obj instanceof INamed)
			((INamed) obj).setName(name);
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
