package merlin;

/**
 * Enum of flags. In stead of storing a load of public vars somewhere, is
 * instead easier to use properties and the like. These are those properties.
 */
public enum MerlinFlags {
	PLACEHOLDER;
	
	/**
	 * @return True if the property bound to this flag is active. This is
	 *         currently based on if the property is set.
	 */
	public boolean isActive() {
		// Only whether a system property with the constant's name is set counts; its value is
		// ignored.
		return System.getProperty(name()) != null;
	}
	
}
