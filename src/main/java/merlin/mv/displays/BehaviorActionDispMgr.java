/*
 * Builds one GotoDisplay per waypoint action, using the view's display properties and text
 * renderer. The scene comes from the finder, so different waypoints can be drawn in different
 * scenes.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Shows the behavior actions that have a place in the model (waypoints, numbered in their behavior). */
public class BehaviorActionDispMgr extends ADispMgr<GotoWaypoint> {
	private final ModelView d_mv;
	private final ISceneFinder<GotoWaypoint> d_sceneFinder;

	public BehaviorActionDispMgr(MerlinData md, ModelView mv, ISceneFinder<GotoWaypoint> sceneFinder) {
		super(md, GotoWaypoint.class);
		d_mv = mv;
		d_sceneFinder = sceneFinder;
	}

	@Override
	protected IMerlinDisplay newDisplay(GotoWaypoint obj) {
		return new GotoDisplay(d_mv.getDisplayProps(), obj, d_mv.getTextRenderer());
	}

	@Override
	protected ModelScene getScene(GotoWaypoint obj) {
		// A null result leaves the display kept but out of every scene; the finder is asked again
		// on each change.
		return d_sceneFinder.findScene(obj);
	}
}
