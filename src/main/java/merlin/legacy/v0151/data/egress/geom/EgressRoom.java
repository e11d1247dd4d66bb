package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

/** substitute class to handle legacy EgressRoom fields, that will be converted to EgressRoom objects on read */
public class EgressRoom extends AEgressComp implements Serializable {
	/** serialization id */
	static final long serialVersionUID = 1L;

	/** the geometry for this room, but removed when moving to a new EgressRoom object */
	public Model d_geometry;
	
	/** the blockages in this room, removed when moving to a new EgressRoom object */
	public Map<Integer, EgressBlockage> d_blockages;
	
	/** the speed modifier to apply to speeds for agents within this room, removed when moving to a new EgressRoom object */
	public SpeedModifier d_speedModifier;
	
	/** specifies the capacity of this room */
	public IOccCount d_capacity = new ConstOccCount(50);
	
	/** specifies if user-specified capacity limits for the room are enabled */
	public boolean d_capacityEnabled = false;
	
	/** if not null, material to use to render this room when drawn in 3D */
	public IMaterial d_material;

	/** the set of tags that are applied to this room */
	public Set<String> d_tags;

	/** if this stream was used to deserialize this room, saved from readObject(...) and used to allow updates to the file if necessary (topology linking) */
	private transient MerlinOIS d_readStream;
	
	/** protected constructor */
	protected EgressRoom() { super(""); }
	
	/** required for serialization */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// initialize fields in case the file does not have these fields
		d_capacity = new ConstOccCount(50); 
		d_capacityEnabled = false;
		in.defaultReadObject();
		
		// set any fields absent from version used to save this room
		if (d_blockages == null) {
			d_blockages = new LinkedHashMap<>();
		}
		
		if (d_speedModifier == null) {
			d_speedModifier = SpeedModifier.DEFAULT;
		}

		if (d_tags == null) {
			d_tags = Collections.<String>emptySet();
		}
		
		// save the stream if it is a MerlinOIS as it will be used in readResolve
		if (in instanceof MerlinOIS) {
			d_readStream = (MerlinOIS)in;
		}
	}
	
	/** initializes an EgressRoom(...) with the data from this stub */
	protected void initData( merlin.data.egress.geom.EgressRoom room ) {
		room.setCapacity( d_capacity );
		room.setCapacityEnabled( d_capacityEnabled );
		room.setColor(getColor());
		room.setOpacity( getOpacity() );
		room.setEnabled( isEnabled() );
		room.setMaterial( d_material );
		room.setResultsId( getResultsId() );
		room.setSpeedModifier( d_speedModifier );
		room.setTags( d_tags );
		room.setVisible( isVisible() );
	}  // end method: initData(..)
	
	/** returns a new EgressRoom initialized with the data from this stub object */
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.geom.EgressRoom room = new merlin.data.egress.geom.EgressRoom(getName() );
		initData(room);
		
		Model roomGeom = d_geometry;
		
		// set if blockage groups were removed from the model
		boolean needsCleanup = false;
		
		if (! d_blockages.isEmpty() ) {
			// create a copy of the geometry and then remove any groups that were previously blockages
			Model newGeom = d_geometry.clone();
			boolean modified = false;
			
			for ( Face face : newGeom.getFaces() ) {
				modified |= face.removeGroupsIf( (k) -> d_blockages.containsKey(k) );
			}
			
			// only use the new geometry if a change was made
			if (modified) {	
				roomGeom = newGeom; 
				needsCleanup = true;
			}
		}  // end if: removing prior blockages from file
		
		room.setModel(roomGeom);

		if (d_readStream != null) {
			d_readStream.addPre152Room(this, room, needsCleanup);
		}  // end if: stream was provided
		
		return room;
	}

	//--------------------------------------------------------------------------
	//  stubs used to satisfy methods from IEgressComp
	//--------------------------------------------------------------------------
	@Override public void getConnectors(Collection<? super IEgressConnector> connectors) {}
	@Override public Class<? extends IEgressObj>[] getTopoTypes() { return null; }
	@Override public Collection<? extends IEgressObj> getConnections() { return null; }
	@Override public boolean hasOpenSpots(Class<? extends IEgressObj> type) { return false; }
	@Override public void disconnectFrom(IEgressObj conn) {}
	@Override public void connectTo(IEgressObj conn) {}
	@Override public void writeTopology(ObjectOutputStream oos) throws IOException {}
	@Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {}
	@Override public boolean updateTopo() { return false; }
	@Override public Point3d astarGetTestPoint() { return null; }
	@Override public Point3d astarProject(IEgressObj obj, Point3d p) { return null; }
	@Override public Point3d astarGetSharedPt(IEgressObj adj) { return null; }
	@Override public DisplayGeom getDisplayGeom(IDisplayProps props) { return null; }
	@Override public void setGeom(IGeomNode geom) {}
	@Override public IGeomNode getGeom() { return null; }
	@Override public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {}
}
