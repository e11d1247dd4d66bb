package inferno.sim;

import java.util.List;

/**
 * The leader of a formation of agents moving as one (e.g. a client and the assistants moving it).
 */
public interface IFormationLeaderAgent {
    /** The agents of the formation, leader first. */
    public List<OccAgent> getFormation();

    /** Number of ordinary occupants the whole formation counts as. */
    public int getFormationCorrespondingOccCount();

    /** True if part of the formation has crossed the door, so the rest passes without queuing. */
    public boolean isFreePassDoor(DoorQueue dq);

    /** Called when a member of the formation crosses a door. */
    public void memberCrossedDoor(OccAgent member, DoorQueue dq);
}
