package merlin.data.egress.geom;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/** A component occupants can stand in (room, stair, ramp, elevator car). */
public interface IEgressOccupiable extends IEgressComp {
	IPropertySet.Prop<SpeedModifier> SPEED_MODIFIER = new IPropertySet.Prop<>("IEgressOccupiable.SPEED_MODIFIER", SpeedModifier.DEFAULT);

	/** The floor area (seen from above). */
	UnitDouble getArea();
	Occupancy getOccupancy();
	/** True if the point lies on the walkable surface. */
	boolean isWalkable(Point3d p);
	/** False where occupants may not be placed (e.g. an elevator car). */
	boolean getOccupantsAllowed();
	/** The occupants standing in it. */
	Set<EgressAgent> getOccupants();
	Set<GotoWaypoint> getWaypoints();
	IOccCount getCapacity();
	void setCapacity(IOccCount capacity);
	boolean getCapacityEnabled();
	void setCapacityEnabled(boolean capacityEnabled);
	/** The walkable surface. */
	Model getModel();
	boolean isModelCached();
	Set<String> getTags();
	void setTags(Set<String> tags);
}
