package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;

/** substitute class to handle blockages saved prior to 1.52.0, converted to blockage objects via fromLegacy(..) */
public class EgressBlockage extends NamedMerlinObj implements Serializable {
	/** required for serialization */
	static final long serialVersionUID = 1L;
	
	//--------------------------------------------------------
	
	/** the id of the face that specifies where the blockage is defined in the room model */
	public int d_faceId;
	
	/** speed modifier to apply when this blockage is active */
	@Deprecated private double d_speedFactor;
	
	/** variant values specifying when this blockage is active */
	@Deprecated private IVariant<Boolean> d_state;
	
	/** values specifying various speed factors this blockage applies when active */
	@Deprecated private IVariant<Double> d_speedFactors;
	
	/** the speed modifier to apply when this blockage is active */
	public SpeedModifier d_speedModifier;  
	
	/** texture associated with this blockage */
	public Material d_texture;  
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if (d_state != null && d_speedModifier == null) {
			// convert d_state and d_speedFactor to d_speedModifier
			d_speedModifier = convertLegacyFactor( d_speedFactor, d_state );
			d_state = null;
			d_speedFactor = Double.NaN;
		} else if (d_speedFactors != null && d_speedModifier == null) {  // don't overwrite any speed factor explicitly set by legacy code above
			// convert d_speedFactors to a speed modifier
			List<DiscreteVariant.Entry<Double>> dFactors = VariantUtil.getDiscreteValues(d_speedFactors, true);
			List<DiscreteVariant.Entry<UnitDouble>> udFactors = new ArrayList<>( dFactors.size() );
			
			for (DiscreteVariant.Entry<Double> dEntry : dFactors) {
				udFactors.add( new DiscreteVariant.Entry<>( dEntry.t, new UnitDouble( dEntry.val, Unit.ONE ) ) );
			}
			
			d_speedModifier = new SpeedModifier( SpeedModifier.Type.FACTOR, VariantUtil.newVariant(udFactors) );
			d_speedFactors = null;
		}
	}
	
	/** used to convert d_state and d_speedFactor into a SpeedModifier - public so it may be used/tested outside this class */
	public static SpeedModifier convertLegacyFactor( double speedFactor, IVariant<Boolean> state ) {
		List<DiscreteVariant.Entry<UnitDouble>> speedFactors = new ArrayList<>();
		
		for (DiscreteVariant.Entry<Boolean> bEntry : VariantUtil.getDiscreteValues(state, true)) {
			boolean blocking = bEntry.val;
			speedFactors.add( new DiscreteVariant.Entry<>( bEntry.t, new UnitDouble( blocking ? speedFactor : 1.0, Unit.ONE ) ) );
		}  // end for: each entry
		
		return (speedFactors.isEmpty() ? merlin.data.egress.blockages.EgressBlockage.DEFAULT_SPEED_MOD
				: new SpeedModifier( SpeedModifier.Type.FACTOR, VariantUtil.newVariant(speedFactors) ));
	}  // end method
	
	
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.readObject();  // we no longer support the topology so we just skip past it
	}
	
	public merlin.data.egress.blockages.EgressBlockage fromLegacy(EgressRoom parentRoom) {
		merlin.data.egress.blockages.EgressBlockage result = new merlin.data.egress.blockages.EgressBlockage( getName() );
		
		result.setProp( merlin.data.egress.blockages.EgressBlockage.DISPLAY_TYPE, merlin.data.egress.blockages.EgressBlockage.DisplayType.SIMPLE );
		result.setProp( MerlinData.MATERIAL, new IMaterial[]{ d_texture } );
		result.setSpeedModifier( d_speedModifier );
		result.setResultsId( getResultsId() );
		
		Model model = parentRoom.d_geometry;
		Collection<Face> mfaces = model.getFaces(d_faceId);
		
		List<EdgeUse> bedges = new ArrayList<>();
		for (Face face : mfaces) {
			for ( FaceLoop loop : face.edgeLoops ) {
				for ( EdgeUse eu : loop.edges ) {
					
					if (! face.isInternalEdge(eu.edge) ) {
						bedges.add(eu);
					}
				}
			}
		}
		
		// create a search geometry that extends offsetDist above and below the blockage faces
		double offsetDist = 0.25;
		TransformInfo tiUp = TransformUtil.translate( 0, 0, offsetDist ).getInfo();
		List<IGeom> geoms = new ArrayList<>(mfaces.size());
		Vector3d extrudeDir = new Vector3d(0, 0, -2*offsetDist);
		
		for (Face face : mfaces) {
			IFace gface = face.toGeomFace();
			
			IFace tface = gface.transform(tiUp, 1 );
			if (tface instanceof IPolygon) {
				ExtrudedPoly epoly = new ExtrudedPoly( (IPolygon)tface, extrudeDir );
				geoms.add(epoly);
			}  // end if: dealing with an extruded loop
		}
		

		
		result.setSearchGeom(  GeomNodeUtil.newNode( GeomUtil.group(geoms) )  );
		
		return result;
	}
}
