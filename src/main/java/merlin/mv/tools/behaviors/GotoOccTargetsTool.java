/*
 * Picks faces of occupant targets accepted by the caller's predicate and adds each to the
 * builder's occupant-target destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.egress.agents.OccTarget;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.Sets;

public class GotoOccTargetsTool extends AGotoSetTool<OccTarget> {
    public GotoOccTargetsTool(ModelView mv, final Predicate<? super OccTarget> filter) {
        super(mv, new DefaultFilter(OccTarget.class, GeomType.FACE) {
            @Override
            public boolean acceptPickObject(Object obj) {
                // The caller's predicate runs only on objects the base filter already accepts as
                // OccTarget.
                return super.acceptPickObject(obj) && filter.test((OccTarget)obj);
            }
        });
    }

    @Override
    protected void add(OccTarget obj) {
        Set<OccTarget> newLocs = Sets.appendLHS(props().getOccTargets(), obj);
        props().setOccTargetsDest(newLocs);
    }
}
