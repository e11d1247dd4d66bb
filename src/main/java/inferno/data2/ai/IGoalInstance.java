package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collections;

import thunderheadeng.util.Pair;

/**
 * The state of one agent carrying out an {@link IGoal}.
 */
public interface IGoalInstance extends Serializable {
    /** Idle status of an idle goal whose end is not known. */
    public static final IdleInfo UNKNOWN_IDLE_STATUS = new IdleInfo(Double.POSITIVE_INFINITY);

    public IGoal getGoal();

    public boolean isSeeking(KB kb, OccAgent agent);

    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

    public boolean isReached(KB kb, OccAgent agent);

    /**
     * Finishes the goal.
     * @return the seek area reached, or null
     */
    public ISeekArea end(KB kb, OccAgent agent);

    /** The area the agent seeks (or idles in) now; null to keep the last one. */
    public ISeekArea getSeekArea(KB kb, OccAgent agent);

    public IProgressNote getProgress(KB kb, OccAgent agent);

    public boolean canInterrupt(KB kb, OccAgent agent);

    /** @return the end time of the idle period, or null if the agent is not idle */
    public IdleInfo getIdleInfo(KB kb, OccAgent agent);

    /**
     * Called every update.
     * @return a seek area the agent has left (for the seek history), or null
     */
    default ISeekArea update(KB kb, OccAgent agent) {
        return null;
    }

    default boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
        return false;
    }

    default boolean wasImmediate() {
        return getGoal().isImmediate();
    }

    /** True if finishing this goal ends the agent's behaviors altogether. */
    default boolean isAlwaysTerminal() {
        return false;
    }

    /**
     * Interrupts the goal (e.g. for an attractor).
     * @return the seek area left (or null) and a packet handed to {@link #resume}, or null to restart the goal later
     */
    default Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
        return new Pair<>(null, null);
    }

    /** @return true if the goal continues from the packet, false if it must be restarted */
    default boolean resume(KB kb, OccAgent agent, Object resumePacket) {
        return false;
    }

    default void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {}

    default void preMove(KB kb, OccAgent agent, double dt) {}

    default void processLost(KB kb, OccAgent agent) {}

    public static IdleInfo unknownIdleStatus() {
        return UNKNOWN_IDLE_STATUS;
    }

    /** The agent's current location as a seek area. */
    public static PointSeekArea getCurrentAreaAsPoint(KB kb, OccAgent agent) {
        return new PointSeekArea(agent.getLoc(), agent.getGeometryRadius(), 0);
    }

    /** The agent's current room as a seek area. */
    public static RoomSeekArea getCurrentAreaAsRoom(KB kb, OccAgent agent) {
        return new RoomSeekArea(Collections.singleton(agent.getOcc().curNode));
    }

    public static class IdleInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Simulation time at which the idle period ends */
        public final double idleEndTime;

        public IdleInfo(double idleEndTime) {
            this.idleEndTime = idleEndTime;
        }
    }
}
