/*
 * Describes a variant fixed at one value. Equality, hash and text all come from that value, and a
 * null value is handled through Objects.
 */
package merlin.data.value;

import java.util.Objects;

/** A value that stays the same for the whole simulation. */
public class ConstVariant<T> implements IVariant<T> {
	private static final long serialVersionUID = 1L;

	public final T val;

	public ConstVariant(T val) {
		this.val = val;
	}

	@Override
	public boolean equals(Object obj) {
		// Two ConstVariants with null values are equal, and the type parameter plays no part in
		// the comparison.
		return obj instanceof ConstVariant && Objects.equals(((ConstVariant<?>)obj).val, val);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(val);
	}

	@Override
	public String toString() {
		return String.valueOf(val);
	}
}
