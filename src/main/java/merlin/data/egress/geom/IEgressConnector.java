package merlin.data.egress.geom;

import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.IDistributedVal;

/** A component joining others, such as a door between two rooms. */
public interface IEgressConnector extends IEgressComp {
	/** Which way occupants may pass over time (open, closed, one way). */
	IPropertySet.Prop<IVariant<EgressDoorDir>> STATE = new IPropertySet.Prop<>("IEgressConnector.STATE", new ConstVariant<>(EgressDoorDir.ALL));

	/** The two components it joins; the second is null for an exit. */
	IEgressComp[] getConnectedComps();
	UnitDouble getUDWidth();
	/** The time occupants wait before passing, null for none. */
	IDistributedVal<UnitDouble> getWaitTime();
	/** The flow rate limit, null to use the simulation's default. */
	IEgressFlowrate getFlowrate();
}
