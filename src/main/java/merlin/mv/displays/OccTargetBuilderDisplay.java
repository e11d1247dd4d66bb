/*
 * Builds a preview occupant target from the current values of an OccTargetBuilder. The preview is
 * rebuilt whenever the target's radius, location, room normal, orientation or priority changes,
 * and nothing is drawn while the builder is invalid.
 */
package merlin.mv.displays;

import merlin.builders.OccTargetBuilder;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class OccTargetBuilderDisplay extends APropsDisplay<OccTargetBuilder> {

	public OccTargetBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[]{OccTarget.RADIUS, OccTarget.LOCATION, OccTarget.ROOM_NORMAL, OccTarget.ORIENT, OccTarget.PRIORITY};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(OccTargetBuilder builder) {
		if (!builder.isValid()) {
			return null;
		}
		// The name is empty because this target is only a preview; room, normal and location go in
		// together through setLocation.
		OccTarget occTarget = new OccTarget("");
		occTarget.setLocation(builder.get(OccTargetBuilder.ROOM),
				builder.get(OccTarget.ROOM_NORMAL),
				builder.get(OccTarget.LOCATION));
		occTarget.set(OccTarget.RADIUS, builder.get(OccTarget.RADIUS));
		occTarget.set(OccTarget.ORIENT, builder.get(OccTarget.ORIENT));
		occTarget.set(OccTarget.PRIORITY, builder.get(OccTarget.PRIORITY));
		occTarget.setVisible(true);
		return occTarget;
	}

}
