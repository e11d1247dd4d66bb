/*
 * Lets the user pick a point, typed into X and Y fields or clicked in the model view, and turns
 * every selected IOrientable toward it as one undoable step. The constructor registers with
 * SelectionObserver, and update keeps the action enabled only while the deep selection contains
 * some IOrientable. run captures that selection, opens a modeless dialog and starts point picking.
 * OK, Cancel and Close each stop picking and reselect the captured set. On OK, orientAgentsOn
 * records restore state and then sets each object's target under a write lock.
 */
package merlin.actions;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** Orients IOrientable objects toward a point. */
public class OrientOnAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(),
		Intl.intl("Orient on Point...,-,Orients the selected occupants or occupant targets so they face toward a specific location."),
		1);
	
	public OrientOnAction()
	{
		SelectionObserver.add(this, IOrientable.class);
		// update ignores its argument, so passing null just sets the initial enabled state.
		update(null);
	}
	
	public void run(final MerlinApp app, MerlinData md)
	{
		final ModelView mv = app.getModelView();
		// The set is captured once, so the objects oriented on OK are the ones selected when the
		// dialog opened, whatever the selection is later.
		final Set<IOrientable> agents = md.selection.getDeepSelected(IOrientable.class);
		mv.getRenderComp().requestFocus();
		
		guiDialog dlg = new guiDialog(app.getMainFrame(),
			Intl.intl("Choose Target Point"),
			9);
		
		guiPanel panel = dlg.getDialogPane();
		GridBagHelper gb = new GridBagHelper(panel);
		
		final guiPanel pointPnl = new guiPanel();
		GridBagHelper gb2 = new GridBagHelper(pointPnl);
		// Both fields start at 0, so pressing OK without picking targets the point (0, 0).
		final MerlinUDF xFld = new MerlinUDF(0);
		final MerlinUDF yFld = new MerlinUDF(0);
		gb2.addRow(Intl.intl("X:"), xFld);
		gb2.addRow(Intl.intl("Y:"), yFld);
		gb2.finalizeRows();

		gb.addRow("<html>" + Intl.intl("Enter a target point or select one <br>by clicking on the navigation mesh.") + "</html>");
		gb.addIdentRow(pointPnl);
		gb.finalizeRows();
		
		dlg.addDlgListener(new AbstractDlgListener()
		{
			@Override
			public void okPressed()
			{
				mv.stopChoosingPoints();
				
				UnitDouble x = (UnitDouble) xFld.getValue();
				UnitDouble y = (UnitDouble) yFld.getValue();
				// Both fields are read in meters, and Z is fixed at 0, so any height from a picked
				// point is dropped.
				Point3d target = new Point3d(x.getValue(SI.METER), y.getValue(SI.METER), 0.0);
				orientAgentsOn(app, md, agents, target);
				// Reselecting restores the selection to the captured agents after the dialog
				// closes.
				md.selection.selectAll(agents);
			}
			
			@Override
			public void cancelPressed()
			{
				mv.stopChoosingPoints();
				md.selection.selectAll(agents);
			}
			
			@Override
			public void closePressed()
			{
				mv.stopChoosingPoints();
				md.selection.selectAll(agents);
			}
		});

		IPointPickListener listener = new IPointPickListener()
		{
			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
			{
				// A null pick is ignored, and the fields keep their previous values.
				if (p != null)
				{
					xFld.setValue(p.xu());
					yFld.setValue(p.yu());
				}
			}
			
			@Override
			public void stopPicking()
			{}
			
			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
			{
				return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
			}

			@Override
			public boolean allowPickFromFloorZ()
			{
				return true;
			}
		};
		// The dialog is modeless so the view can still be clicked for points while it is open.
		dlg.doModeless();
		mv.startChoosingPoints(listener);
	}
	
	private static void orientAgentsOn(MerlinApp app, MerlinData md, final Set<? extends IOrientable> objs, final Point3d target)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				md.beginWrite();
				for (IOrientable obj : objs)
				{
					obj.setOrientTarget(target);
				}
				md.endWrite();
			}
		};
		Undo.begin(Intl.intl("Orient on Point"));
		// Restore state is recorded before the op runs, so undoing brings back the previous
		// orientation; only members that are also IRestorable are recorded.
		Undo.insertUndoEntry_restore(md, theUtil.filter(objs, IRestorable.class));
		// Undo.begin and Undo.end bracket the op, so all the orientation changes form one undo
		// step named Orient on Point.
		UIHook.run(app.getMainFrame(), "OrientOnAction.run", op, 0);
		Undo.end(md);
	}

	@Override
	public void update(Events events)
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;
		setEnabled(!sel.isDeepEmpty(IOrientable.class));
	}
}
