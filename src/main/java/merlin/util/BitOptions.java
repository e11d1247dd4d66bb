package merlin.util;

/** Reads flags out of an int of OR-ed option bits. */
public class BitOptions {
	private final int d_options;

	public BitOptions(int options) {
		d_options = options;
	}

	/** True when every bit of <i>flag</i> is set. */
	public boolean get(int flag) {
		return (d_options & flag) == flag;
	}
}
