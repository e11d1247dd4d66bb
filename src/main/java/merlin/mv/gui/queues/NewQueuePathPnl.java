/*
 * Builds the side panel for drawing a new queue path from four sections: the shared queue summary,
 * a location picker, an entry/exit direction choice and the Create/Cancel controls. Each inner
 * panel is bound to one builder event. The location panel uses TEMP_LOC_CHANGED and stores a point
 * snapped onto the room below it as the builder's temporary location. The direction panel uses
 * DIRECTION_CHANGED and maps its two radio buttons onto QueuePathBuilder.DRAW_DIRECTION.
 */
package merlin.mv.gui.queues;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueuePathBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;

/** Editor panel for adding queue paths */
public class NewQueuePathPnl
	extends APropEditPanel<QueuePathBuilder>
{
	private static final long serialVersionUID = 6114736350988611227L;
	

	public NewQueuePathPnl()
	{
		super();
		
		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		gbh.addRow(new NodeLocationPanel());

		guiPanel newElemPnl = new guiPanel();
		gbh = new GridBagHelper(newElemPnl);
		gbh.addRow(new NewQueueElemPnl<>());

		guiPanel dirPnl = new guiPanel();
		gbh = new GridBagHelper(dirPnl);
		gbh.addRow(new PathDirectionPanel());

		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(dirPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}

	/**
	 * Panel for picking which end of the path to draw from
	 */
	private static class PathDirectionPanel
		extends APropEditPanel<QueuePathBuilder>
	{
		private static final long serialVersionUID = -6538841516650771350L;
		private guiRadioButton d_fromHeadBtn;
		private guiRadioButton d_fromTailBtn;
		
		
		public PathDirectionPanel()
		{
			super(QueuePathBuilder.DIRECTION_CHANGED);
			
			d_fromHeadBtn = new guiRadioButton(Intl.intl("Draw from Path Entry"));
			d_fromTailBtn = new guiRadioButton(Intl.intl("Draw from Path Exit"));
			
			addDefaultListener(d_fromHeadBtn);
			addDefaultListener(d_fromTailBtn);
			
			new guiButtonGroup(new AbstractButton[] { d_fromHeadBtn, d_fromTailBtn });
			
			// Path entry (FROM_HEAD) starts selected, so a direction is chosen before the user
			// touches the buttons.
			d_fromHeadBtn.setSelected(true);
			
			GridBagHelper gbh = new GridBagHelper(this, false);
			gbh.rowSpace = 6;
			gbh.addRow(d_fromHeadBtn);
			gbh.addRow(d_fromTailBtn);
		}
		
		@Override
		protected void updateToProps(QueuePathBuilder props)
		{
			MerlinData md = MerlinApp.getApp().getData();
			md.beginRead();
			
			try
			{
				// Any state other than the entry button being selected maps to FROM_TAIL.
				QueuePathBuilder.DRAW_DIRECTION dir = d_fromHeadBtn.isSelected() ? QueuePathBuilder.DRAW_DIRECTION.FROM_HEAD : QueuePathBuilder.DRAW_DIRECTION.FROM_TAIL;
				props.setDrawDirection(dir);
			}
			finally
			{
				md.endRead();
			}
		}
		
		@Override
		protected void updateFromProps(QueuePathBuilder props)
		{
			boolean fromHead = props.getDrawDirection().equals(QueuePathBuilder.DRAW_DIRECTION.FROM_HEAD);
			
			// Both buttons are set explicitly from the builder, so the panel mirrors a direction
			// changed elsewhere.
			d_fromHeadBtn.setSelected( fromHead);
			d_fromTailBtn.setSelected(!fromHead);
		}
	}

	// Panel for picking the node's location
	private static class NodeLocationPanel
		extends LocationPanel<QueuePathBuilder>
	{
		private static final long serialVersionUID = 3480110231025411926L;
		public NodeLocationPanel()
		{
			super(1, QueuePathBuilder.TEMP_LOC_CHANGED);
		}
		
		@Override
		protected void updateToProps(QueuePathBuilder props)
		{
			MerlinData md = MerlinApp.getApp().getData();
			md.beginRead();
			
			try
			{
				UnitPoint3D specPoint = getValue();
				Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
				// p1 is lifted by 1e-6 so that a point lying exactly on a floor still starts above
				// it.
				p1.z += 1e-6; // Make sure endpoints are off the floor
				AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
				// The segment ends 1e-6 below the model's lowest Z, so it reaches past every floor
				// under the point; for a minimum Z of -3 it ends at -3.000001.
				Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ()-1e-6);
				
				GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);
				// If findRoom hits nothing, the entered point is used as-is with no room and a +Z
				// normal; otherwise the hit point and face normal are used.
				IEgressOccupiable room = findResult != null ? findResult.room : null;
				UnitPoint3D p = (findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint);
				Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
				props.setTempLocation(p, room, norm);
			}
			finally
			{
				// endRead sits in finally so the read lock taken above is released even if the
				// search or the builder throws.
				md.endRead();
			}
		}

		@Override
		protected void updateFromProps(QueuePathBuilder props)
		{
			setValue(props.getTempLocation());
		}
	}
}
