package merlin.util;

import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Set;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Observable property bag behind the editor's tools and edit panels. Changes are reported to the observers with the
 * changed key (or the set of keys); between pause() and resume() they are collected and reported once.
 */
public class MerlinProps extends Observable implements IPropertySet {
	private final PropertySet d_props = new PropertySet();
	private final Set<Object> d_pending = new LinkedHashSet<>();
	private Set<Object> d_changed = new LinkedHashSet<>();
	private int d_pauseCount = 0;
	private boolean d_notifying = false;

	/** Raw so that editor fields (whose values are Objects) can set a property directly. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void set(Prop prop, Object val) {
		d_props.set(prop, val);
		firePropChanged(prop);
	}

	public <T> boolean isDefined(Prop<T> prop) { return d_props.isDefined(prop); }

	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
		firePropChanged(prop);
	}

	public <T> T get(Prop<T> prop) { return d_props.get(prop); }

	/**
	 * Guards against re-entrant updates: false while the observers are being told of a change (an observer changing the
	 * props it is notified about would loop). Holds no state, so a caller that returns without release() blocks nothing.
	 */
	public boolean lock() {
		return !d_notifying;
	}

	/** Ends an update begun with lock(). */
	public void release() {
	}

	public void pause() { d_pauseCount++; }

	public void resume() {
		if (--d_pauseCount <= 0) {
			d_pauseCount = 0;
			flush();
		}
	}

	public void firePropChanged(Object key) {
		d_pending.add(key);
		if (d_pauseCount == 0)
			flush();
	}

	/** True if the change being reported includes key. */
	public boolean aPropChanged(Object key) { return d_changed.contains(key); }

	private void flush() {
		if (d_pending.isEmpty())
			return;
		Set<Object> prev = d_changed;
		d_changed = new LinkedHashSet<>(d_pending);
		d_pending.clear();
		Object arg = d_changed.size() == 1 ? d_changed.iterator().next() : d_changed;
		boolean wasNotifying = d_notifying;
		d_notifying = true;
		try {
			setChanged();
			notifyObservers(arg);
		} finally {
			d_changed = prev;
			d_notifying = wasNotifying;
		}
	}
}
