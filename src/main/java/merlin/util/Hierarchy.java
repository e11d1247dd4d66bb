package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import merlin.data.AMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Parent links of the model tree: the model itself, its root groups, and the objects inside them. */
public class Hierarchy {
	private final MerlinData d_md;

	public Hierarchy(MerlinData md) {
		d_md = md;
	}

	/** The composite holding <i>obj</i>, the model for a root group, null for the model or an object outside it. */
	public Object getParent(Object obj) {
		if(obj == d_md)
			return null;
		if(obj instanceof AMerlinObj) {
			Object parent = ((AMerlinObj)obj).getParent();
			if(parent != null)
				return parent;
		}
		for(Object root : d_md.getRoots())
			if(root == obj)
				return d_md;
		return null;
	}

	/** The path from the model down to <i>obj</i>, both included. */
	public Object[] getPath(Object obj) {
		return getPath(obj, this::getParent);
	}

	/** The path from <i>stopParent</i> (included only if asked) down to <i>obj</i>; from the top if stopParent is not an ancestor. */
	public Object[] getPath(Object obj, Object stopParent, boolean includeStop) {
		List<Object> path = new ArrayList<>();
		for(Object o = obj; o != null; o = getParent(o)) {
			if(o == stopParent) {
				if(includeStop)
					path.add(o);
				break;
			}
			path.add(o);
		}
		Collections.reverse(path);
		return path.toArray();
	}

	public boolean isDescendent(Object ancestor, Object obj) {
		for(Object o = getParent(obj); o != null; o = getParent(o))
			if(o == ancestor)
				return true;
		return false;
	}

	/** The path from the top down to <i>obj</i>, following <i>parentOf</i>. */
	public static Object[] getPath(Object obj, Function<Object, Object> parentOf) {
		List<Object> path = new ArrayList<>();
		for(Object o = obj; o != null; o = parentOf.apply(o))
			path.add(o);
		Collections.reverse(path);
		return path.toArray();
	}

	public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> parentOf) {
		Set<Object> parents = new LinkedIdentityHashSet<>();
		for(Object o : objs) {
			Object parent = parentOf.apply(o);
			if(parent != null)
				parents.add(parent);
		}
		return parents;
	}
}
