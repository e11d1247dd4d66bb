package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;

import java.util.Collection;

/** Idles with the given seek while inside the rooms; outside them, walks back in with the backup planner. */
public class WanderRoomSafe extends ADelegateSeek {
    static final long serialVersionUID = 1L;

    private final ISeekCalc d_wander;
    private final Collection<ANode> d_rooms;
    private final IPathPlanner d_backupPlanner;
    private Seek d_backup;

    public WanderRoomSafe(ISeekCalc wander, Collection<ANode> rooms, IPathPlanner backupPlanner) {
        d_wander = wander;
        d_rooms = rooms;
        d_backupPlanner = backupPlanner;
    }

    @Override
    protected ISeekCalc choose(KB kb, OccAgent oa) {
        if (d_rooms.contains(oa.getOcc().curNode)) {
            d_backup = null; // plan afresh if pushed out again
            return d_wander;
        }
        if (d_backup == null)
            d_backup = new Seek(kb, oa, d_backupPlanner, Double.NaN, null);
        return d_backup;
    }
}
