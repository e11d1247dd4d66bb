package merlin.data.egress.elevators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;

/** The elevator car at one level: a room occupants are not placed in and blockages do not cut, with its doors. */
public class ElevatorRoom extends EgressRoom implements IElevatorComp {
	private static final long serialVersionUID = 1L;

	private List<ElevatorDoor> d_doors;

	public ElevatorRoom(String name, Model geometry, List<ElevatorDoor> doors) {
		super(name);
		setModel(geometry);
		d_doors = new ArrayList<>(doors);
	}

	/** The doors of the car at this level. */
	public List<ElevatorDoor> getDoors() {
		return Collections.unmodifiableList(d_doors);
	}

	@Override
	public boolean getOccupantsAllowed() {
		return false;
	}

	@Override
	public boolean getModificationsAllowed() {
		return false;
	}

	@Override
	public ElevatorRoom clone() {
		ElevatorRoom clone = (ElevatorRoom) super.clone();
		clone.d_doors = new ArrayList<>(d_doors);
		return clone;
	}
}
