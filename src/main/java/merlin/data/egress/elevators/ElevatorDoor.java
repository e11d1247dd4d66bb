package merlin.data.egress.elevators;

import merlin.data.egress.geom.EgressDoor;

/** The door between an elevator car level and the floor room it opens on. */
public class ElevatorDoor extends EgressDoor implements IElevatorComp {
	private static final long serialVersionUID = 1L;

	public ElevatorDoor(String name, DoorGeom geom) {
		super(name, false, null, null, geom);
	}
}
