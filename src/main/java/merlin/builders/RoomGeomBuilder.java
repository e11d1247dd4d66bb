/*
 * Turns a drawn closed shape into a room on the active floor. It maps the path's points from plane
 * to world, rejects shapes whose points do not give a simple polygon plane, and orders the
 * vertices to face the working plane's normal. It builds a one-face model and adds a
 * generated-name room in one undoable write.
 */
package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;

/** Makes a room of a closed polygon drawn on a working plane, on the active floor (one undoable entry). */
public class RoomGeomBuilder implements IGeomBuilder {
	@Override
	public void build(Component c, WorkingPlane plane, Shape shape) {
		List<Point3d> pts = new ArrayList<>();
		double[] xy = new double[6];
		// Each segment other than SEG_CLOSE adds one vertex from its first coordinate pair. A
		// close adds none, so the first point is not repeated.
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next())
			if (it.currentSegment(xy) != PathIterator.SEG_CLOSE)
				pts.add(plane.toWorld(new Point2d(xy[0], xy[1])));
		// Fewer than three points, or no plane from simplePolygonPlane, builds nothing.
		Plane3d drawn = pts.size() < 3 ? null : Util3D.simplePolygonPlane(pts, false);
		if (drawn == null)
			return;
		// counter-clockwise seen from above the plane, so the floor faces up
		Vector3d n = plane.getPlane().getNormal();
		// Example: a polygon drawn clockwise on a horizontal plane with normal +Z has a -Z polygon
		// normal. The dot product is negative, so the points are reversed.
		if (drawn.getNormal().dot(n) < 0)
			Collections.reverse(pts);
		Model model = new Model();
		model.addPolygonFace(0, new Plane3d(n, pts.get(0)), pts.toArray(new Point3d[0]));
		UIHook.run(c, "RoomGeomBuilder.build", new SimpleOp((app, md) -> {
			EgressRoom room = new EgressRoom(Intl.intl("Room"));
			// The name comes from the model's name generator, inside the op.
			room.setName(EntryPointFactory.get(room).getNameGenerator(md, room).nextName());
			room.setModel(model);
			md.beginWrite();
			Undo.begin(Intl.intl("Add Room"));
			try {
				AddObject.add(md, md.floors.getActive(), Collections.singleton(room));
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
	}
}
