package merlin.actions;

/** Thrown when the user cancels an operation part way (e.g. declines to go on after model errors are shown). */
public class CancelledException extends Exception {
	/**
	 * A fixed id keeps the serialized form of the exception stable.
	 */
	private static final long serialVersionUID = 1L;
}
