/*
 * Lets the user pick egress doors whose isExit() is true and adds each one to the builder's exit
 * destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.util.Sets;

public class GotoExitsTool extends AGotoSetTool<EgressDoor> {
    public GotoExitsTool(ModelView mv) {
        super(mv, new DefaultFilter(EgressDoor.class) {
            @Override
            public boolean acceptPickObject(Object obj) {
                return super.acceptPickObject(obj) && ((EgressDoor)obj).isExit();
            }
        });
    }

    @Override
    protected void add(EgressDoor obj) {
        // Builds the new set from the current exits and the door and stores it back with
        // setExitsDest.
        Set<EgressDoor> newExits = Sets.appendLHS(props().getExits(), obj);
        props().setExitsDest(newExits);
    }

    protected String getStatusMessage() {
        return Intl.intl("Pick the target exits");
    }
}
