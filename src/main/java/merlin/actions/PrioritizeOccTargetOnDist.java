/*
 * Assigns priority values to the selected Occupant Targets from their distance to a reference
 * point. run opens a modeless dialog and starts point picking in the model view, so clicks on the
 * scene fill the X/Y/Z fields. OK builds a PrioritizeParams, keeps it in d_prevParams to prefill
 * the next launch, and hands it to prioritizeOnDistance, which writes the priorities as one
 * undoable step. OK, Cancel and Close all stop picking and reselect the captured targets. update
 * enables the action only while the deep selection holds an OccTarget.
 */
package merlin.actions;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.Util;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

public class PrioritizeOccTargetOnDist extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new PrioritizeOccTargetOnDist(),
		Intl.intl("Prioritize Occ Targets on distance...,-,Assigns priorities to selected Occupant Targets based on their distance to a point."),
		1);
	
	public PrioritizeOccTargetOnDist()
	{
		// Registers for selection changes on OccTarget. Calling update(null) sets the initial
		// enabled state, since update never reads its argument.
		SelectionObserver.add(this, OccTarget.class);
		update(null);
	}
	
	private enum PriorityBins
	{
		NONE       (Intl.intl("Disabled"),
			Intl.intl("Binning is disabled. Each Occupant Target receives its own\npriority level, which can lead to excessive reservation conflicts\n and negatively affect simulation performance."),
			     false),
		DISTANCE   (Intl.intl("By Distance"), 
			Intl.intl("Priority levels are binned according to each target's distance, normalized\nagainst the targets closest and farthest from the reference point."),
			      true),
		EVENLY     (Intl.intl("Evenly"),
			Intl.intl("Priority levels are binned such that the levels are distributed evenly\namong the selected Occupant Targets."),
			      true);
		
		public final String name, desc;
		/**
		 * When false, getBinner returns the identity, so each target keeps its own continuous
		 * priority.
		 */
		public boolean isBinned;
		
		private PriorityBins(String name, String desc, boolean isBinned)
		{
			this.name = name;
			this.desc = desc;
			this.isBinned = isBinned;
		}
		
		/**
		 * Quantizes a normalized value in [0,1] into numBins levels, rescaled to [0,1]. For
		 * example, numBins=4 gives binWidth 0.25 and scale 1/3, so v=0.6 maps to floor(2.4)/3 ≈
		 * 0.667. v=1.0 gives 4/3, which the clamp cuts to 1.0, so the farthest target shares the
		 * top level. It needs numBins > 1 to keep scale finite.
		 */
		DoubleUnaryOperator getBinner(int numBins)
		{
			if (!isBinned)
				return (v) -> v;
			double binWidth = 1.0 / numBins;
			double scale = 1.0 / (numBins - 1);
			return (v) -> Util.clampT(Math.floor(v / binWidth) * scale, 0.0, 1.0);
		}
	}

	/**
	 * Immutable snapshot of one dialog submission, passed whole to prioritizeOnDistance.
	 */
	private static class PrioritizeParams
	{			
		public final Point3d ref;
		public final double minPriority;
		public final double maxPriority;
		
		public final PriorityBins bins;
		public final int numLevels;
		
		public PrioritizeParams()
		{
			// Defaults: origin reference, priorities 0 to 10, distance binning with 10 levels.
			this(new Point3d(), 0, 10, PriorityBins.DISTANCE, 10);
		}
		
		public PrioritizeParams(Point3d ref, double minPriority, double maxPriority, PriorityBins bins, int numLevels)
		{
			this.ref = ref;
			this.minPriority = minPriority;
			this.maxPriority = maxPriority;
			this.bins = bins;
			this.numLevels = numLevels;
		}
	}
	
	private PrioritizeParams d_prevParams;	// Dialog params from the last time it was launched.
	{
		// Gives the first launch of this action the default values.
		d_prevParams = new PrioritizeParams();
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		final ModelView mv = app.getModelView();
		// Captured once at launch. The OK handler prioritizes this set, and every exit handler
		// reselects it.
		final Set<OccTarget> targets = md.selection.getDeepSelected(OccTarget.class);
		mv.getRenderComp().requestFocus();
		
		guiDialog dlg = new guiDialog(app.getMainFrame(),
			Intl.intl("Choose Reference Point"),
			9);
		
		guiPanel panel = dlg.getDialogPane();
		GridBagHelper gb = new GridBagHelper(panel);
		
		final guiPanel pointPnl = new guiPanel();
		GridBagHelper gb2 = new GridBagHelper(pointPnl);
		final MerlinUDF xFld = new MerlinUDF(d_prevParams.ref.x, Geometry.LENGTH_UNIT);
		final MerlinUDF yFld = new MerlinUDF(d_prevParams.ref.y, Geometry.LENGTH_UNIT);
		final MerlinUDF zFld = new MerlinUDF(d_prevParams.ref.z, Geometry.LENGTH_UNIT);
		final guiDoubleField minPriority = new guiDoubleField(d_prevParams.minPriority);
		final guiDoubleField maxPriority = new guiDoubleField(d_prevParams.maxPriority);
		final guiLabel binLbl = guiUtil.lbl(Intl.intl("Bin Priority Levels:"),
			"<html>" + Intl.intl("Specifies whether to bin the priority levels. Binning can help reduce<br>target reservation conflicts and may improve simulation performance."));
		final guiComboBox<PriorityBins> priorityBins = guiUtil.newCombo(
			(bin) -> guiUtil.encodeToHtmlLabel(bin.name, bin.desc),
			PriorityBins.values());
		priorityBins.setSelectedItem(d_prevParams.bins);
		final guiLabel numBinsLbl = guiUtil.lbl(Intl.intl("Number of bins:"),
			"<html>" + Intl.intl("The number of priority levels to generate. Smaller values will reduce<br>the number of reservation conflicts and may increase simulation performance."));
		// The constraint keeps the bin count at 2 or more, the minimum getBinner's scale depends
		// on.
		final guiIntField numBins = new guiIntField(d_prevParams.numLevels, IntVR.above(2, true));
		
		// The bin count only matters for binned modes, so its label and field follow the combo
		// selection.
		Runnable updateLevelsStatus = () ->
		{
			boolean enabled = ((PriorityBins) priorityBins.getSelectedItem()).isBinned;
			numBinsLbl.setEnabled(enabled);
			numBins.setEnabled(enabled);
		};
		updateLevelsStatus.run();
		
		// Only SELECTED events are handled, so one combo change runs the update once instead of
		// once more for the deselection.
		priorityBins.addItemListener((e) ->
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
				updateLevelsStatus.run();
		});
		
		gb2.addRow(Intl.intl("X:"), xFld, 1.0);
		gb2.addRow(Intl.intl("Y:"), yFld, 1.0);
		gb2.addRow(Intl.intl("Z:"), zFld, 1.0);
		gb2.finalizeRows();

		gb.addRow("<html>" + Intl.intl("Enter a reference point or select one <br>by clicking on the navigation mesh.") + "</html>", 0, 1.0);
		gb.addIdentRow(pointPnl, 0, 1.0);
		gb.addRow(guiUtil.lbl(Intl.intl("Closest priority:"), Intl.intl("The priority to assign to the closest target.")), minPriority, 1.0);
		gb.addRow(guiUtil.lbl(Intl.intl("Farthest priority:"), Intl.intl("The priority to assign to the farthest target.")), maxPriority, 1.0);
		gb.addRow(binLbl, priorityBins, 1.0);
		gb.addIdentRow(numBinsLbl, numBins, 1.0);
		gb.finalizeRows();
		
		dlg.addDlgListener(new AbstractDlgListener()
		{
			@Override
			public void okPressed()
			{
				// Picking is stopped before applying, so a late click can't rewrite the fields.
				mv.stopChoosingPoints();
				
				// Reads the fields in the geometry length unit, the same unit their initial values
				// came from.
				Point3d target = new Point3d(
					((UnitDouble) xFld.getValue()).getValue(Geometry.LENGTH_UNIT),
					((UnitDouble) yFld.getValue()).getValue(Geometry.LENGTH_UNIT),
					((UnitDouble) zFld.getValue()).getValue(Geometry.LENGTH_UNIT));
				// Stored on the instance so the next dialog opens with these values.
				d_prevParams = new PrioritizeParams(
					target, 
					(Double) minPriority.getValue(),
					(Double) maxPriority.getValue(),
					(PriorityBins) priorityBins.getSelectedItem(),
					(Integer) numBins.getValue());
				
				prioritizeOnDistance(app, md, targets, d_prevParams);
				md.selection.selectAll(targets);
			}
			
			@Override
			public void cancelPressed()
			{
				mv.stopChoosingPoints();
				md.selection.selectAll(targets);
			}
			
			@Override
			public void closePressed()
			{
				mv.stopChoosingPoints();
				md.selection.selectAll(targets);
			}
		});

		IPointPickListener listener = new IPointPickListener()
		{
			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
			{
				// A null pick leaves the current field values unchanged.
				if (p != null)
				{
					xFld.setValue(p.xu());
					yFld.setValue(p.yu());
					zFld.setValue(p.zu());
				}
			}
			
			@Override
			public void stopPicking()
			{}
			
			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
			{
				// Snaps to any geometry with no intersection filter.
				return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
			}

			@Override
			public boolean allowPickFromFloorZ()
			{
				return true;
			}
		};
		// Shown modeless so the view stays clickable while the dialog is open; picking starts
		// after the dialog appears.
		dlg.doModeless();
		mv.startChoosingPoints(listener);
	}

	/**
	 * Wraps the priority assignment in an operation run through UIHook, holding the data write
	 * lock and a single undo group.
	 */
	private static void prioritizeOnDistance(MerlinApp app, MerlinData md, final Set<? extends OccTarget> objs, final PrioritizeParams params)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				// The finally block closes both the undo group and the write lock, including after
				// the single-target early return.
				md.beginWrite();
				Undo.begin(Intl.intl("Prioritize on Distance"));
				try
				{
					// Old PRIORITY values are recorded before any change so one undo restores them
					// all.
					Undo.insertUndoEntry_propRestore(md, objs, OccTarget.PRIORITY);

					BiConsumer<OccTarget, Double> setPriority =
						(target, value) -> target.set(OccTarget.PRIORITY, value);

					// If there's only one target, set its priority to minPriority.
					if (objs.size() == 1)
					{
						// Handled apart because the EVENLY branch divides by size-1, which would
						// be 0/0 for one target. An empty set skips the loop and sets nothing.
						setPriority.accept(objs.iterator().next(), params.minPriority);
						return;
					}

					// TODO: Cache distances
					List<Pair<OccTarget, Double>> dists = new ArrayList<>(objs.size());
					double minDist = Double.POSITIVE_INFINITY;
					double maxDist = Double.NEGATIVE_INFINITY;
					// One pass gathers each distance along with the overall minimum and maximum
					// used for normalizing.
					for (OccTarget obj : objs)
					{
						Point3d p = obj.get(OccTarget.LOCATION);
						double dist = p.distance(params.ref);
						if (dist < minDist)
							minDist = dist;
						if (dist > maxDist)
							maxDist = dist;
						dists.add(new Pair<>(obj, dist));
					}
					
					DoubleUnaryOperator bin = params.bins.getBinner(params.numLevels);

					// If the priorities are sorted evenly, keep the priority value
					// relative to the bin position instead of distance.
					if (params.bins == PriorityBins.EVENLY)
					{
						// Sorted ascending by distance, so rank m becomes v = m/(n-1). With 5
						// targets v runs 0, 0.25, 0.5, 0.75, 1. Targets at equal distance still
						// get different ranks.
						Collections.sort(dists, (d1, d2) -> Double.compare(d1.v2, d2.v2));
						double range = params.maxPriority - params.minPriority;
						
						for (int m = 0; m < dists.size(); m++)
						{
							double v = (double) m / (dists.size() - 1);
							// With 4 bins, v=0.5 gives floor(2)/3 ≈ 0.667 of the priority range.
							double priority = params.minPriority + range * bin.applyAsDouble(v);
							setPriority.accept(dists.get(m).v1, priority);
						}
					}
					// otherwise, keep the priority relative to the distance
					else
					{
						// all targets equally far away get the closest priority
						double iDistRange = maxDist > minDist ? 1.0 / (maxDist - minDist) : 0.0;
						double priorityRange = params.maxPriority - params.minPriority;
						for (Pair<OccTarget, Double> entry : dists)
						{
							// Example: distances 2, 5 and 10 give iDistRange 0.125, so the target
							// at 5 gets v=0.375. With 10 bins that becomes floor(3.75)/9 ≈ 0.333,
							// a priority of about 3.33 for the range 0 to 10.
							double v = (entry.v2 - minDist) * iDistRange;
							double rv = bin.applyAsDouble(v);
							double val = params.minPriority + priorityRange * rv;
							setPriority.accept(entry.v1, val);
						}
					}
				}
				finally
				{
					Undo.end(md);
					md.endWrite();
				}
			}
		};
		// Hands the write operation to UIHook for execution from the main frame.
		UIHook.run(app.getMainFrame(), "PrioritizeOccTargetOnDist.run", op, 0);
	}

	@Override
	public void update(Events events)
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;
		// The action stays disabled until at least one OccTarget is in the deep selection.
		setEnabled(!sel.isDeepEmpty(OccTarget.class));
	}
}
