/*
 * Creates no displays at all. Whenever floors or the model change, it computes one clip box from
 * the working heights and gives it to every clip scene.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;

/** Clips the floor-dependent scenes to the active floor: from its working height up to the next floor's. */
public class FloorDispMgr extends ADispMgr<Floor> {
	/**
	 * BIG is used as an unbounded extent; TOL keeps heights that are nearly equal from counting as
	 * different floors.
	 */
	private static final double BIG = 1e9, TOL = 1e-3;
	private final ModelScene[] d_clipScenes;

	public FloorDispMgr(MerlinData md, ModelScene[] clipScenes) {
		super(md, Floor.class);
		d_clipScenes = clipScenes;
	}

	@Override
	protected IMerlinDisplay newDisplay(Floor obj) {
		return null;
	}

	@Override
	protected ModelScene getScene(Floor obj) {
		return null;
	}

	@Override
	public void update(Events events) {
		// Any event on the Floor or MerlinData channel recomputes the whole box, and every other
		// event is ignored.
		if (!events.getAffectedChannels(Floor.class).isEmpty() || !events.getAffectedChannels(MerlinData.class).isEmpty())
			updateClip();
	}

	@Override
	public void updateAll() {
		updateClip();
	}

	private void updateClip() {
		Floor active = d_data.floors.getActive();
		// With no active floor, the null box is passed to every scene as is.
		AABox box = null;
		if (active != null) {
			double z0 = active.getWorkingZ().getValue(Geometry.LENGTH_UNIT), z1 = BIG;
			for (Floor f : d_data.floors.getMembers(Floor.class)) {
				double z = f.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
				// z1 ends as the lowest working height more than TOL above z0. For floors at 0, 3
				// and 6 with 3 active, z1 is 6; for the top floor it stays BIG.
				if (z > z0 + TOL && z < z1)
					z1 = z;
			}
			box = new AABox();
			// Both bounds are lowered by TOL, so geometry at the active working height is inside
			// and the next floor's plane is outside. In the example the box spans z 2.999 to
			// 5.999.
			box.set(-BIG, -BIG, z0 - TOL, BIG, BIG, z1 - TOL);
		}
		for (ModelScene s : d_clipScenes)
			s.setClipBox(box);
	}
}
