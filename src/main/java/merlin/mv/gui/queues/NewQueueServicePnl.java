/*
 * Builds the side panel for placing a new queue service node from four sections: the queue
 * summary, a location picker, a service-time curve editor and the Create/Cancel controls. The
 * outer panel is bound to QueueServiceBuilder.WAIT_CHANGED and copies the service time between the
 * CompactCurvePnl and the builder in both directions. The inner location panel is bound to
 * DEST_CHANGED. It stores a point dropped onto the room beneath it as the builder's destination,
 * together with the room and face normal it found.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.stat.CompactCurvePnl;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

/** Editor panel for adding queue service nodes */
public class NewQueueServicePnl
	extends APropEditPanel<QueueServiceBuilder>
{
	private static final long serialVersionUID = 5736886265110217160L;
	
	private final CompactCurvePnl d_waitEditor;
	
	
	public NewQueueServicePnl()
	{
		super(QueueServiceBuilder.WAIT_CHANGED);
		
		d_waitEditor = new CompactCurvePnl(Intl.intl("Service Time:"), 1);
		addDefaultListener(d_waitEditor);
		
		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		gbh.addRow(Intl.intl("Location:"), new ServiceLocationPanel());

		guiPanel waitPnl = new guiPanel();
		gbh = new GridBagHelper(waitPnl);
		gbh.addRow(Intl.intl("Service Time:"), d_waitEditor, 1.0, 0);

		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(waitPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}

	@Override
	protected void updateFromProps(QueueServiceBuilder props)
	{
		// updateFromProps and updateToProps move only the wait time; the location is handled by
		// the inner panel.
		d_waitEditor.setValue(props.getWaitTime());
	}
	
	// Copy your editor values into the props
	@Override
	protected void updateToProps(QueueServiceBuilder props)
	{
		props.setWaitTime(d_waitEditor.getValue());
	}

	// Panel for picking the node's location
	private static class ServiceLocationPanel
		extends LocationPanel<QueueServiceBuilder>
	{
		private static final long serialVersionUID = -5801878903293165771L;
		public ServiceLocationPanel()
		{
			super(1, QueueServiceBuilder.DEST_CHANGED);
		}
		
		@Override
		protected void updateToProps(QueueServiceBuilder props)
		{
			MerlinData md = MerlinApp.getApp().getData();
			// Geometry is read under the data read lock, which is released in finally.
			md.beginRead();
			
			try
			{
				UnitPoint3D specPoint = getValue();
				Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
				p1.z += 1e-6; // Make sure endpoints are off the floor
				AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
				// The segment from 1e-6 above the point to 1e-6 below the model's lowest Z covers
				// every level beneath the point, and findRoom searches along it.
				Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ()-1e-6);
				
				GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);
				IEgressOccupiable room = findResult != null ? findResult.room : null;
				Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
				// Without a hit, the typed point, a null room and the +Z normal are stored
				// instead.
				UnitPoint3D p = (findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint);
				props.setDestination(p, room, norm);
			}
			finally
			{
				md.endRead();
			}
		}

		@Override
		protected void updateFromProps(QueueServiceBuilder props)
		{
			setValue(props.getDestination());
		}
	}
}
