package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/** A component belonging to an elevator (a car level or its door). */
public interface IElevatorComp extends IEgressComp {
}
