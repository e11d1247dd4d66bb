package merlin.data;

/** An object with a name the user can see and change. */
public interface INamed {
	/**
	 * EntryPointFactory collects these names for the generators of new objects' names.
	 */
	String getName();
	void setName(String name);
}
