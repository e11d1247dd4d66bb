package merlin.data.property;

/** A property with a name to show the user (e.g. in a list of changed properties). */
public interface INamedProp {
	String getDisplayName();
}
