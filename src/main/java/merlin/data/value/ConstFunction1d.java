/*
 * Describes a one-variable function with the same value everywhere. Equality and hash both come
 * from that value alone.
 */
package merlin.data.value;

import thunderheadeng.units.UnitDouble;

/** A function with the same value everywhere. */
public class ConstFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	public final UnitDouble val;

	public ConstFunction1d(UnitDouble val) {
		this.val = val;
	}

	@Override
	public boolean equals(Object obj) {
		// Any subclass counts as equal when its value is equal, and a null val would throw here.
		return obj instanceof ConstFunction1d && ((ConstFunction1d)obj).val.equals(val);
	}

	@Override
	public int hashCode() {
		return val.hashCode();
	}
}
