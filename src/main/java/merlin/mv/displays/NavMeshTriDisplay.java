/*
 * Draws a debug view of navigation-mesh triangles as green faces with black edges and black vertex
 * points. regenerateDisplay builds meshes from the model's collected geometry and adds each
 * triangle's three edges and three corners. It skips triangles whose best source is not a visible
 * IMerlinGeomSrc. regenerateDisplay__l instead triangulates each room face directly and adds a
 * short red normal marker per triangle. Both clear the actor with resetData first and call
 * finalizeData last.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.scene3d.nativebuffered.GenericActor;

public class NavMeshTriDisplay extends GenericActor {

	private static final long serialVersionUID = 3833210511036298391L;

	public NavMeshTriDisplay() {
		setFaceColor(Color.GREEN);
		setEdgeColor(Color.BLACK);
		setPointSize(5);
		setVertexColor(Color.BLACK);
	}

	public void regenerateDisplay(MerlinData data) {
		resetData();
		List<InfernoGeom> igeoms = InfernoUtil.collectInfernoGeom(data).igeoms;
		List<SimError> errors = new ArrayList<>();
		// Mesh-building problems are collected in errors rather than stopping the loop, and are
		// printed to standard error after all triangles are added.
		for (InfernoGeomBuilder igb : InfernoUtil.constructMeshes(data, igeoms, errors)) {
			List<Point3d> points = igb.getPoints();
			List<InfernoGeomBuilder.NavTriangle> tri = igb.getTriangles();
			for (InfernoGeomBuilder.NavTriangle nt : tri) {
				InfernoGeom igeom = nt.getBestSource();
				if (!(igeom.source instanceof IMerlinGeomSrc))
					continue;
				IMerlinGeomSrc src = (IMerlinGeomSrc)igeom.source;
				if (!src.isVisible()) continue;
				// i1, i2 and i3 index into the builder's point list; corners shared by neighboring
				// triangles are added once per triangle.
				Point3d p1 = points.get(nt.i1);
				Point3d p2 = points.get(nt.i2);
				Point3d p3 = points.get(nt.i3);
				addLine(p1, p2);
				addLine(p2, p3);
				addLine(p3, p1);
				addPoint(p1);
				addPoint(p2);
				addPoint(p3);
			}
		}
		for (SimError error : errors) {
			System.err.printf("[%s] %s%n", error.level.toString(), error.cause);
		}
		finalizeData();
	}

	public void regenerateDisplay__l(MerlinData data) {
		resetData();
		Face.RefinementOptions refOptions = data.simParams.getFaceRefinementOptions();
		
		// Render the floor models
		Collection<EgressRoom> rooms = data.floors.getDeepMembers(EgressRoom.class);
		for (EgressRoom room : rooms) {
			Model m = room.getModel();
			for (Face f : m.getFaces()) {
				// Triangulate the face
				Triangulation t = f.triangulate(refOptions);
				// tris holds three vertex indices per triangle, so the loop steps by 3.
				for (int i = 0; i < t.tris.length; i += 3) {
					Point3d p1 = t.verts[t.tris[i]];
					Point3d p2 = t.verts[t.tris[i+1]];
					Point3d p3 = t.verts[t.tris[i+2]];
					
					// The triangle's centroid, where its normal marker starts.
					Point3d mp = new Point3d(
							(p1.x + p2.x + p3.x)/3,
							(p1.y + p2.y + p3.y)/3,
							(p1.z + p2.z + p3.z)/3);
					
					// The face normal is normalized and scaled to length 0.5, so the red segment
					// runs half a unit out from the centroid.
					Vector3d normal = new Vector3d(f.plane.getNormal());
					normal.normalize();
					normal.scale(0.5);
					Point3d mpOut = new Point3d(mp);
					mpOut.add(normal);
					
					addLine(p1, p2);
					addLine(p2, p3);
					addLine(p3, p1);
					addPoint(p1);
					addPoint(p2);
					addPoint(p3);
					
					addLine(mp, mpOut, Color.RED);
				}
			}
		}
		finalizeData();
	}

}
