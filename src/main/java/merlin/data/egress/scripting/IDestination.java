package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/** Where a goto action sends occupants. */
public interface IDestination {
	/** Null if the destination can be reached from the component, otherwise why not. */
	IUnreachable getUnreachable(IEgressComp source);
	/** The components the occupants end in when they reach the destination. */
	Collection<? extends IEgressComp> getExitComponents();
}
