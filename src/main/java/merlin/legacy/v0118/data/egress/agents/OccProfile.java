package merlin.legacy.v0118.data.egress.agents;

/** Holder of the assisted evacuation role of profiles before 1.18, kept so older files read. */
public class OccProfile {
	/** The role an occupant had in assisted evacuation. */
	public enum AssistedEvacRole { NONE, ASSISTANT, CLIENT }

	private OccProfile() {
	}
}
