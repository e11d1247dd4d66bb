/*
 * Every accepted occupant goes into the one scene given at construction, and its display comes
 * from the shared renderer. Hidden occupants keep their display but stay out of the scene.
 */
package merlin.mv.displays;

import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Shows the occupants of one display type (people or vehicles). */
public class AgentDispMgr extends ADispMgr<EgressAgent> {
	private final ModelScene d_scene;
	private final AgentRenderer d_renderer;
	private final AgentDisplayType d_dispType;

	public AgentDispMgr(MerlinData md, ModelScene scene, AgentRenderer renderer, AgentDisplayType type) {
		super(md, EgressAgent.class);
		d_scene = scene;
		d_renderer = renderer;
		d_dispType = type;
	}

	@Override
	public Predicate<EgressAgent> getFilter() {
		// An occupant whose vehicle shape changes fails this test, so update(Events) removes its
		// display here and the other type's manager adds one.
		return d_dispType::accepts;
	}

	@Override
	protected IMerlinDisplay newDisplay(EgressAgent obj) {
		return d_renderer.newDisplay(obj);
	}

	@Override
	protected ModelScene getScene(EgressAgent obj) {
		return d_scene;
	}

	@Override
	protected boolean isShown(EgressAgent obj) {
		// Visibility alone decides whether the display enters the scene.
		return obj.isVisible();
	}
}
