/*
 * Picks elevator room faces and adds the elevator that owns each picked room in the data hierarchy
 * to the builder's elevator destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.mv.ModelView;

import thunderheadeng.util.LinkedIdentityHashSet;

public class GotoElevatorsTool extends AGotoSetTool<ElevatorRoom> {
    public GotoElevatorsTool(ModelView mv) {
        super(mv, ElevatorRoom.class);
    }

    @Override
    protected void add(ElevatorRoom obj) {
        // Assumes the room's domain is MerlinData and its hierarchy parent is an Elevator.
        Elevator elevator = (Elevator)((MerlinData)obj.getDomain()).hierarchy.getParent(obj);
        // Copies into a fresh identity set with insertion order before adding, so picking the same
        // elevator twice adds no duplicate.
        Set<Elevator> newSet = new LinkedIdentityHashSet<Elevator>(props().getElevators());
        newSet.add(elevator);
        props().setElevatorDest(newSet);
    }

    protected String getStatusMessage() {
        return Intl.intl("Pick the target elevators");
    }
}
