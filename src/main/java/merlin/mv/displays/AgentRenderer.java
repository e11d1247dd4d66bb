package merlin.mv.displays;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;

/** Makes the displays of occupants (their body geometry with the display properties). */
public class AgentRenderer {
	private final IDisplayProps d_props;

	public AgentRenderer(IDisplayProps props) {
		d_props = props;
	}

	public IMerlinDisplay newDisplay(EgressAgent agent) {
		return new GeomDispMgr.Display(new GeomDisplay(d_props, agent));
	}
}
