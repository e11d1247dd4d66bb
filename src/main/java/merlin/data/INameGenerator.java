package merlin.data;

/** Makes names for new objects: getCurrentName is the name the next object gets, nextName moves on. */
public interface INameGenerator {
	String getCurrentName();
	/** Returns the current name and moves to the next one. */
	String nextName();
}
