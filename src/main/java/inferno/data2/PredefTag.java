package inferno.data2;

import java.util.function.Supplier;

import merlin.Intl;

/** Tags the simulator itself puts on occupants; the completed ones mark when an occupant is done. */
public enum PredefTag {
	FINISHED("Finished", Intl.intl("The occupant left the model."), true),
	REMOVED("Removed", Intl.intl("The occupant was removed from the simulation."), true),
	REPORT_REFUGE_REACHED("Refuge Reached", Intl.intl("The occupant reached a refuge room."), true),
	REPORT_WAITING_UNTIL_END("Waiting Until End", Intl.intl("The occupant waits until the end of the simulation."), true);

	public final boolean isCompleted;
	/** makes the tag for a new simulation */
	public final Supplier<Tag> newTag;

	PredefTag(String name, String desc, boolean isCompleted) {
		this.isCompleted = isCompleted;
		// Each call makes a new Tag, so simulations do not share tag objects.
		this.newTag = () -> new Tag(name, desc, true);
	}
}
