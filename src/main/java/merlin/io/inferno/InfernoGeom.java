package merlin.io.inferno;

import java.util.ArrayList;
import java.util.List;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressModelGeom;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Geometry a model object gives the navigation mesh builder: its source, its role and how it is drawn. */
public class InfernoGeom {
	public final IEgressObj source;
	public final InfernoType type;
	/** Faces for a face type, edges (line segments) otherwise. */
	public final IGeom geom;
	public final IPrimProps displayProps;

	public InfernoGeom(IEgressObj source, InfernoType type, IGeom geom, IPrimProps displayProps) {
		this.source = source;
		this.type = type;
		this.geom = geom;
		this.displayProps = displayProps;
	}

	/** The faces (face types) or boundary edges (other types) of part of a walkable model. */
	public InfernoGeom(IEgressObj source, InfernoType type, EgressModelGeom geom, IPrimProps displayProps) {
		this(source, type, group(geom, type), displayProps);
	}

	private static IGeom group(EgressModelGeom geom, InfernoType type) {
		List<IGeom> parts = new ArrayList<>();
		if (type.face)
			geom.getFaceGeom(parts::add);
		else
			geom.getEdgeGeom(parts::add);
		return GeomUtil.group(parts);
	}
}
