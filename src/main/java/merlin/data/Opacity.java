/*
 * Immutable float opacity with value-based equality and a whole-percent string.
 */
package merlin.data;

import java.io.Serializable;

/** An opacity value from 0 (clear) to 1 (opaque). */
public class Opacity implements IOpacity, Serializable {
	private static final long serialVersionUID = 1L;
	private final float d_value;

	public Opacity(float value) {
		d_value = value;
	}

	@Override
	public float getValue() {
		return d_value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Opacity && ((Opacity) o).d_value == d_value;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(d_value);
	}

	@Override
	public String toString() {
		// Scales to percent and rounds, so 0.456 gives 45.6 and prints "46%"; the value is not
		// range-checked, so 1.5 prints "150%".
		return Math.round(d_value * 100) + "%";
	}
}
