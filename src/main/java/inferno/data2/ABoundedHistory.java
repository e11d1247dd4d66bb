package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Time-ordered history of values, each valid from its time until the next entry's time.
 * Bounded either by a time span (older entries are dropped) or by an entry count (the oldest entries are combined).
 * The tolerance is left to subclasses' canAddEntry.
 */
public abstract class ABoundedHistory<T> implements Serializable {

	static final long serialVersionUID = 1L;

	public static class Entry<T> implements Serializable {
		static final long serialVersionUID = 1L;

		public final double t;
		public final T val;

		public Entry(double t, T val) {
			this.t = t;
			this.val = val;
		}
	}

	private final List<Entry<T>> d_entries = new ArrayList<>();
	private final double d_maxTime;
	private final int d_maxEntries;

	protected ABoundedHistory(double maxTimeHint, double tol) {
		d_maxTime = maxTimeHint;
		d_maxEntries = Integer.MAX_VALUE;
	}

	protected ABoundedHistory(int maxEntriesHint, double tol) {
		d_maxTime = Double.POSITIVE_INFINITY;
		d_maxEntries = Math.max(2, maxEntriesHint);
	}

	/** merges two consecutive values when the history is full (v1 older) */
	protected abstract T combine(T v1, T v2);

	/** whether newVal at time t differs enough from the current entry to start a new one */
	protected abstract boolean canAddEntry(Entry<T> currEntry, double t, T newVal);

	protected void record(double t, T val) {
		int n = d_entries.size();
		if (n > 0) {
			Entry<T> last = d_entries.get(n - 1);
			if (!canAddEntry(last, t, val))
				return;
			if (t <= last.t) {
				d_entries.set(n - 1, new Entry<>(last.t, val));
				return;
			}
		}
		d_entries.add(new Entry<>(t, val));

		// drop entries wholly older than the time window
		while (d_entries.size() > 1 && d_entries.get(1).t <= t - d_maxTime)
			d_entries.remove(0);
		// combine the oldest entries past the entry bound
		while (d_entries.size() > d_maxEntries) {
			Entry<T> e0 = d_entries.remove(0), e1 = d_entries.get(0);
			d_entries.set(0, new Entry<>(e0.t, combine(e0.val, e1.val)));
		}
	}

	public boolean isEmpty() {
		return d_entries.isEmpty();
	}

	public int getCount() {
		return d_entries.size();
	}

	public Entry<T> getEntry(int ix) {
		return d_entries.get(ix);
	}

	/**
	 * Index of the entry in effect at time t (floor: last entry at or before t, -1 if none), or of the
	 * first entry at or after t (not floor: getCount() if none).
	 */
	public int findEntry(double t, boolean floor) {
		int lo = 0, hi = d_entries.size();	// first index with entry.t > t
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (d_entries.get(mid).t <= t)
				lo = mid + 1;
			else
				hi = mid;
		}
		if (floor)
			return lo - 1;
		return (lo > 0 && d_entries.get(lo - 1).t == t) ? lo - 1 : lo;
	}
}
