/*
 * Picks faces of occupiable rooms that pass the caller's predicate and adds each to the builder's
 * room destinations. Elevator rooms are rejected by type before the predicate runs.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.Sets;

public class GotoRoomsTool extends AGotoSetTool<IEgressOccupiable> {
    public GotoRoomsTool(ModelView mv, final Predicate<? super IEgressOccupiable> filter) {
        super(mv, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE) {
            @SuppressWarnings("unchecked")
            @Override
            public boolean acceptPickObjType(Class type) {
                // Excluding ElevatorRoom and its subtypes at the type level keeps elevator rooms
                // out of picks, even when the predicate would accept them.
                return super.acceptPickObjType(type) && !ElevatorRoom.class.isAssignableFrom(type);
            }
            @Override
            public boolean acceptPickObject(Object obj) {
                // The predicate is applied only after the base filter accepts the object.
                return super.acceptPickObject(obj) && filter.test((IEgressOccupiable)obj);
            }
        });
    }

    @Override
    protected void add(IEgressOccupiable obj) {
        Set<IEgressOccupiable> newRooms = Sets.appendLHS(props().getRooms(), obj);
        props().setRoomsDest(newRooms);
    }

    protected String getStatusMessage() {
        return Intl.intl("Pick the target rooms");
    }
}
