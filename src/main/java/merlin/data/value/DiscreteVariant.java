/*
 * Describes a variant built from entries of time and value, each holding until the next entry's
 * time. The constructor copies and sorts the entries by time in seconds. As a result, equality and
 * hashing see the entries in time order rather than in the caller's order.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** A value that changes at given times; each entry holds from its time until the next entry. */
public class DiscreteVariant<T> implements IVariant<T> {
	private static final long serialVersionUID = 1L;

	private final List<Entry<T>> d_entries;

	public DiscreteVariant(List<Entry<T>> entries) {
		d_entries = new ArrayList<>(entries);
		// Sorting is by time in seconds and is stable, so entries with equal times keep their
		// input order. For example, entries at 5 s, 0 s and 5 s (A, B, C) become B, A, C.
		d_entries.sort(Comparator.comparingDouble(e -> e.t.getValue(SI.SECOND)));
	}

	/**
	 * The view is read-only and package-private. It returns the entries already sorted by time.
	 */
	List<Entry<T>> getEntries() {
		return Collections.unmodifiableList(d_entries);
	}

	@Override
	public boolean equals(Object obj) {
		// The comparison depends on order, but both lists were sorted in their constructors, so
		// entries given in a different order still compare equal.
		return obj instanceof DiscreteVariant && ((DiscreteVariant<?>)obj).d_entries.equals(d_entries);
	}

	@Override
	public int hashCode() {
		return d_entries.hashCode();
	}

	public static class Entry<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		public final UnitDouble t;
		public final T val;

		public Entry(UnitDouble t, T val) {
			this.t = t;
			this.val = val;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry && ((Entry<?>)obj).t.equals(t) && Objects.equals(((Entry<?>)obj).val, val);
		}

		@Override
		public int hashCode() {
			return t.hashCode() * 31 + Objects.hashCode(val);
		}

		@Override
		public String toString() {
			return t + ": " + val;
		}
	}
}
