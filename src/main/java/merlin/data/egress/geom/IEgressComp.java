package merlin.data.egress.geom;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;

/** A component of the walkable model: a room, stair, ramp, door, elevator room... */
public interface IEgressComp extends IEgressObj {
	/** Adds the doors (and other connectors) attached to this component. */
	void getConnectors(Collection<? super IEgressConnector> connectors);
	/** A point inside the component, used by path estimates. */
	Point3d astarGetTestPoint();
	/** Adds the geometry the navigation mesh is built from. */
	void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops);
	boolean isEnabled();
}
