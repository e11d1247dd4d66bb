package merlin.data.egress.geom;

import thunderheadeng.units.UnitDouble;

/** A component with a flow rate limit (occupants per second), or none. */
public interface IEgressFlowrate {
	boolean isFlowRateEnabled();
	UnitDouble getFlowRate();
}
