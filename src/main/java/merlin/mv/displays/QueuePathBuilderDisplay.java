/*
 * Draws a preview of a queue path while it is being built. It rebuilds on temporary-location,
 * commit, direction or validity changes, turning the builder's parallel lists of rooms, points and
 * face normals into an unnamed QueuePath.
 */
package merlin.mv.displays;

import java.util.List;

import javax.vecmath.Vector3d;

import merlin.builders.queues.QueuePathBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import thunderheadeng.units.UnitPoint3D;

public class QueuePathBuilderDisplay extends APropsDisplay<QueuePathBuilder> {

	public QueuePathBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[]{QueuePathBuilder.TEMP_LOC_CHANGED, QueuePathBuilder.NODE_COMMITTED, QueuePathBuilder.DIRECTION_CHANGED, QueuePathBuilder.VALIDITY};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(QueuePathBuilder builder) {
		if (!builder.isValid()) {
			return null;
		}
		QueuePath path = new QueuePath("");

		List<IEgressOccupiable> drawRooms = builder.getDrawRooms();
		List<UnitPoint3D> drawPoints = builder.getDrawPoints();
		List<Vector3d> drawNorms = builder.getDrawFaceNormals();

		assert drawRooms.size() == drawPoints.size();
		// Node i takes the point, room and normal at index i of the three lists, so all of them
		// must be the same length. Points are converted to the geometry length unit before they
		// are stored.
		for (int i = 0; i < drawPoints.size(); i++) {
			path.add(new QueuePathNode("",
					drawPoints.get(i).getPoint3dValue(Geometry.LENGTH_UNIT),
					drawRooms.get(i),
					drawNorms.get(i)));
		}

		return path;
	}

}
