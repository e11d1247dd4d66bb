package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

/** The final target of a locally quickest planner. */
public interface IGlobalTarget {
    /** Whether the target never moves. */
    public boolean isStatic(KB kb);

    /** Notes changes of the target since the last call: bit 1 its room changed, bit 2 it moved. */
    public int update(KB kb, OccAgent agent);

    public void invalidate();

    /** The targets in the current room that are part of this target (empty if it lies elsewhere). */
    public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom);

    public boolean isLocalTarget(ILocalTarget target);

    /** Distance and path from the far side of the door to this target. */
    public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom);
}
