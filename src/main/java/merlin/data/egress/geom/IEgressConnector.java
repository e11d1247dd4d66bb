package merlin.data.egress.geom;

/** A component joining others, such as a door between two rooms. */
public interface IEgressConnector extends IEgressComp {
	/** The components it joins (an exit door joins only one). */
	IEgressComp[] getConnectedComps();
}
