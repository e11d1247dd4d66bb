package merlin.mv.displays;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

/** Which occupants a display manager shows: people, or occupants with a vehicle shape. */
public enum AgentDisplayType {
	HUMAN, VEHICLE;

	public boolean accepts(EgressAgent agent) {
		boolean vehicle = agent.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE) != VehicleShape.NONE;
		return vehicle == (this == VEHICLE);
	}
}
