/*
 * Applies one of four arithmetic operations, with a stored right operand, to whatever value is
 * passed in. This lets the operation be kept, compared, hashed and serialized as data.
 */
package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Arithmetic with a fixed right operand, applied to a value. */
public class BigDecimalOp implements UnaryOperator<BigDecimal>, Serializable {

	static final long serialVersionUID = 1L;

	public enum Type {
		ADD,
		SUBTRACT,
		MULTIPLY,
		DIVIDE
	}

	public final Type type;
	public final BigDecimal rval;

	public BigDecimalOp(Type type, BigDecimal rval) {
		this.type = type;
		this.rval = rval;
	}

	@Override
	public BigDecimal apply(BigDecimal v) {
		switch (type) {
		case ADD:
			return v.add(rval);
		case SUBTRACT:
			return v.subtract(rval);
		case MULTIPLY:
			return v.multiply(rval);
		default:
			// DIVIDE rounds to 16 significant digits (DECIMAL64), so 1 / 3 gives
			// 0.3333333333333333 where an exact divide would throw; a zero operand still throws
			// ArithmeticException.
			return v.divide(rval, MathContext.DECIMAL64);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The operand is compared by value rather than by scale, so ops with 2.0 and 2.00 are
		// equal.
		return obj instanceof BigDecimalOp && ((BigDecimalOp) obj).type == type && ((BigDecimalOp) obj).rval.compareTo(rval) == 0;
	}

	@Override
	public int hashCode() {
		// Stripping trailing zeros turns 2.0 and 2.00 both into 2, so ops that equals matches also
		// hash alike.
		return Objects.hash(type, rval.stripTrailingZeros());
	}
}
