/*
 * Tests a value against a stored right operand with one of five comparisons, using the value's own
 * compareTo. This lets the check be kept, compared and serialized as data.
 */
package inferno.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Predicate;

/** Tests a value against a fixed right operand with a comparison. */
public class ComparePredicate<T extends Comparable<R>, R> implements Predicate<T>, Serializable {

	static final long serialVersionUID = 1L;

	public enum Type {
		LESS,
		LEQUAL,
		GREATER,
		GEQUAL,
		EQUAL
	}

	public final Type type;
	public final R rval;

	public ComparePredicate(Type type, R rval) {
		this.type = type;
		this.rval = rval;
	}

	@Override
	public boolean test(T val) {
		// The tested value is on the left: with LESS and rval 5, a value of 3 gives c < 0, so the
		// test holds.
		int c = val.compareTo(rval);
		switch (type) {
		case LESS:
			return c < 0;
		case LEQUAL:
			return c <= 0;
		case GREATER:
			return c > 0;
		case GEQUAL:
			return c >= 0;
		// The default branch is EQUAL; it holds when compareTo gives 0, which for some types
		// differs from equals.
		default:
			return c == 0;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ComparePredicate && ((ComparePredicate<?, ?>) obj).type == type
				&& Objects.equals(((ComparePredicate<?, ?>) obj).rval, rval);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, rval);
	}
}
