package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * An object of the egress model placed in the geometry. Its topology (the objects it is connected to, e.g. the room an
 * occupant stands in, the rooms a door joins) is kept apart: it is written after all objects (writeTopology) and
 * rebuilt from the geometry when it changes (updateTopo).
 */
public interface IEgressObj extends IMerlinGeomSrc, IDisplayableGeomSrc {
	/** The kinds of objects this one can be connected to. */
	Class<? extends IEgressObj>[] getTopoTypes();
	Collection<? extends IEgressObj> getConnections();
	/** True if one more object of the type can be connected. */
	boolean hasOpenSpots(Class<? extends IEgressObj> type);
	void disconnectFrom(IEgressObj conn);
	void connectTo(IEgressObj conn);
	void writeTopology(ObjectOutputStream oos) throws IOException;
	void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException;
	/** Finds the connections from the geometry; false if the topology is not valid. */
	boolean updateTopo();
	/** The point of this object nearest to p as seen from the connected object obj (path estimates). */
	Point3d astarProject(IEgressObj obj, Point3d p);
	/** A point shared with the adjacent object. */
	Point3d astarGetSharedPt(IEgressObj adj);

	/** The geometry used for picking in the views: by default the displayed one. */
	default DisplayGeom getPickGeom(IDisplayProps props) {
		return getDisplayGeom(props);
	}
}
