package merlin.legacy.v0151.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.legacy.v0151.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/** substitute class to handle legacy elevator room classes, that will be converted to ElevatorRoom objects on read */
public class ElevatorRoom extends EgressRoom implements IEgressOccupiable {
	/** serialization id */
	static final long serialVersionUID = 723492347132409L;

	/** the doors on this car, but removed when moving to a new ElevatorRoom object */
	private List<ElevatorDoor> d_doors;
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// initialize the door list if missing, since this isn't handled by EgressRoom
		if (d_doors == null) {
			d_doors = Collections.emptyList();
		}
	}
	
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.elevators.ElevatorRoom eroom = new merlin.data.egress.elevators.ElevatorRoom( getName(), d_geometry, d_doors );
		initData(eroom);
		return eroom;
	}

	
	// stubs for compilation
	@Override public UnitDouble getArea() { return null; }
	@Override public Occupancy getOccupancy() { return null; }
	@Override public boolean isWalkable(Point3d p) { return false; }
	@Override public boolean getOccupantsAllowed() { return false; }
	@Override public Set<EgressAgent> getOccupants() { return null; }
	@Override public Set<GotoWaypoint> getWaypoints() { return null; }
	@Override public IOccCount getCapacity() { return null; }
	@Override public void setCapacity(IOccCount capacity) {}
	@Override public boolean getCapacityEnabled() { return false; }
	@Override public void setCapacityEnabled(boolean capacityEnabled) {}
	@Override public Model getModel() { return null; }
	@Override public boolean isModelCached() { return false; }
	@Override public Set<String> getTags() { return null; }
	@Override public void setTags(Set<String> tags) {}
}
