package inferno.data2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** A number shared by occupants' behaviours: goals change it and wait for it to meet conditions. */
public class Counter implements Serializable {

	static final long serialVersionUID = 1L;

	public BigDecimal value;

	public Counter(double initValue) {
		value = BigDecimal.valueOf(initValue);
	}

	public synchronized void apply(UnaryOperator<BigDecimal> op) {
		value = op.apply(value);
	}

	public synchronized boolean test(Predicate<BigDecimal> condition) {
		return condition.test(value);
	}
}
