/*
 * Builds the side panel for placing a new queue path node, stacking the shared queue summary, a
 * location picker and the Create/Cancel controls. The inner location panel is bound to
 * QueuePathNodeBuilder.DEST_CHANGED and shows the builder's destination. When the location is
 * edited, it snaps the typed point onto the room below it before storing it as the destination.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

/** Editor panel for adding queue path nodes */
public class NewQueuePathNodePnl
	extends APropEditPanel<QueuePathNodeBuilder>
{
	private static final long serialVersionUID = -1902059516605419702L;
	

	public  NewQueuePathNodePnl()
	{
		super();
		
		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		gbh.addRow(Intl.intl("Location:"), new NodeLocationPanel());
		
		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}

	// Panel for picking the node's location
	private static class NodeLocationPanel
		extends LocationPanel<QueuePathNodeBuilder>
	{
		private static final long serialVersionUID = -7409476599751834767L;
		public NodeLocationPanel()
		{
			super(1, QueuePathNodeBuilder.DEST_CHANGED);
		}
		
		@Override
		protected void updateToProps(QueuePathNodeBuilder props)
		{
			// The model is read under beginRead, and the finally block makes sure endRead runs
			// even if the room search throws.
			MerlinData md = MerlinApp.getApp().getData();
			md.beginRead();
			
			try
			{
				UnitPoint3D specPoint = getValue();
				Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
				p1.z += 1e-6; // Make sure endpoints are off the floor
				AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
				// The search segment runs straight down from just above the point to just below
				// the model's lowest Z; with a point at z 0 and a model minimum of 0, it goes from
				// 1e-6 to -1e-6, crossing the floor.
				Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ()-1e-6);
				
				GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);
				// When no room is hit, the typed point is kept with no room and an upward +Z
				// normal.
				IEgressOccupiable room = findResult != null ? findResult.room : null;
				UnitPoint3D p = (findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint);
				Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
				props.setDestination(p, room, norm);
			}
			finally
			{
				md.endRead();
			}
		}

		@Override
		protected void updateFromProps(QueuePathNodeBuilder props)
		{
			setValue(props.getDestination());
		}
	}
}
