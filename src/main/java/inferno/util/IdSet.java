/*
 * Keeps elements by reference: two distinct objects that equals calls equal are both kept, and
 * contains or remove finds only the same instance. Each operation delegates to a set view backed
 * by an IdentityHashMap.
 */
package inferno.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** A set comparing its elements by identity (fast for objects whose equals is identity anyway). */
public class IdSet<T> extends AbstractSet<T> implements Serializable {

	static final long serialVersionUID = 1L;

	private final Set<T> d_set = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public boolean add(T e) {
		return d_set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return d_set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_set.remove(o);
	}

	@Override
	public Iterator<T> iterator() {
		return d_set.iterator();
	}

	@Override
	public int size() {
		return d_set.size();
	}

	@Override
	public void clear() {
		d_set.clear();
	}
}
