package inferno.data2.ai;

import inferno.data2.seekarea.ASeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;

/**
 * Makes the occupant's current room its seek area, to be filled (occupants spread over it rather than crowding a
 * point) once assistants detach.
 */
public class FillRoomGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public static final FillRoomGoal ALWAYS = new FillRoomGoal(false);
    /** Only if the occupant does not already seek a room */
    public static final FillRoomGoal ONLY_IF_NECESSARY = new FillRoomGoal(true);

    public final boolean onlyIfNeeded;

    private FillRoomGoal(boolean onlyIfNeeded) {
        this.onlyIfNeeded = onlyIfNeeded;
    }

    private Object readResolve() throws ObjectStreamException {
        return onlyIfNeeded ? ONLY_IF_NECESSARY : ALWAYS;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public static class Instance implements IImmediateGoalInstance {
        private static final long serialVersionUID = 1L;

        private final FillRoomGoal d_goal;

        public Instance(FillRoomGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }

        /** @return the room to fill (recorded as the new seek area), or null if not needed */
        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            if (agent.getOcc().curNode == null) {
                return null;
            }
            if (d_goal.onlyIfNeeded) {
                ISeekArea current = AiUtil.getCurrentSeekArea(kb, agent);
                if (current != null && current.getDestinationRooms().contains(agent.getOcc().curNode)) {
                    return null;
                }
            }
            return new RoomSeekArea(Collections.singleton(agent.getOcc().curNode), ASeekArea.OPT_FILL_ROOMS_ON_DETACH);
        }
    }
}
