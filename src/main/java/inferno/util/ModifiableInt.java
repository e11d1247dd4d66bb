package inferno.util;

/** A mutable int, e.g. a counter kept in a collection. */
public class ModifiableInt {

	public int value;

	public ModifiableInt(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
