package merlin.data.egress.geom;

import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;

/** A part of a walkable model (the faces and boundary edges the filters accept), for display and the navigation mesh. */
public class EgressModelGeom {
	/** Option: keep the edges in use by doors among the boundary edges. */
	public static final int KEEP_IN_USE_EDGES = 1;

	public final Model model;
	private final Predicate<Edge> d_inUseEdges;
	private final Predicate<Face> d_faceFilter;
	private final Predicate<Edge> d_edgeFilter;
	private final int d_options;

	public EgressModelGeom(Model model, Predicate<Edge> inUseEdges, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options) {
		this.model = model;
		d_inUseEdges = inUseEdges;
		d_faceFilter = faceFilter;
		d_edgeFilter = edgeFilter;
		d_options = options;
	}

	public void getFaceGeom(Consumer<? super IGeom> faces) {
		for (Face face : model.getFaces())
			if (d_faceFilter.test(face))
				faces.accept(face.toGeomFace());
	}

	/** The boundary edges accepted (the walls); edges in use by doors only with KEEP_IN_USE_EDGES. */
	public void getEdgeGeom(Consumer<? super IGeom> edges) {
		for (Edge edge : model.getEdges())
			if (d_edgeFilter.test(edge) && ((d_options & KEEP_IN_USE_EDGES) != 0 || !d_inUseEdges.test(edge)))
				edges.accept(new LineSeg(edge.v1.loc, edge.v2.loc));
	}
}
