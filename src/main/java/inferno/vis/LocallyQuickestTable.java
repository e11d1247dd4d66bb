/*
 * Lists, for one selected occupant, every local target the locally-quickest steering recorded,
 * with its global target and its distance and time estimates split into local, global and total
 * parts. update reads the debug objects stored for the occupant in the knowledge base's props,
 * rebuilds d_values with one row per target, and bolds the row of the best target through the
 * HIGHLIGHTED_ROW client property. The table sits in a panel under a label naming the occupant,
 * and getPanel returns that panel, not the bare table.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.util.Global;

public class LocallyQuickestTable extends AbstractTable{
	
	/**
	 * Set in the constructor, after the superclass has already built the table; initModel does not
	 * use it.
	 */
	private KB d_kb;
	private String d_selectedAgentName;
	private JPanel d_panel = new JPanel(new BorderLayout());
	private JLabel d_label = new JLabel("Showing results for: ");
	private int d_rowIndex;
	
	public LocallyQuickestTable (KB kb) {
		d_kb = kb;
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		// d_table already exists here because the superclass constructor built it before this body
		// runs.
		d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
	}
	
	public void initModel (String moduleName) throws SecurityException, ClassNotFoundException {
		// Eight fixed columns; addRow writes them in this order.
		d_columnNames= new String [] {"local target", "global target", "local dist", "global dist", "total dist", "local time", "global time", "total time"};	
		d_values = new Object[1][d_columnNames.length];			
	}
	
	@SuppressWarnings("unchecked")
	public void update (List<Object> data) {
		if ( data !=null ) {
			IProps props = d_kb.getProps();	
			// Unlike the doors table, the first item must be an Occupant, not an agent.
			Occupant occ = (Occupant) data.get(0);
			Serializable ser = props.getDbgObj(occ, "LOCQUICKEST_TARGETINFO");
			List<LocallyQuickest.TargetCostComparer> targetCosts = null;
			Map<ILocalTarget, LocallyQuickest.TargetInfo> locQuickData = null;
			Map<ILocalTarget, LocallyQuickest.TargetEval> targetEvals = null;
			ILocalTarget best = null;
			
			Serializable ser0 = props.getDbgObj(occ, "LOCQUICKEST_TARGETCOSTS");
			if (ser0 != null)
				targetCosts = (List<LocallyQuickest.TargetCostComparer>)ser0;
			if (ser != null) {
				locQuickData = (Map<ILocalTarget, LocallyQuickest.TargetInfo>)ser;
				// addRow writes at d_rowIndex and advances it, so it restarts at 0 for each new
				// set of rows.
				d_rowIndex = 0;
			}	
			Serializable ser2 = props.getDbgObj(occ, "LOCQUICKEST_TARGETEVALS");
			if (ser2 != null)
				targetEvals = (Map<ILocalTarget, LocallyQuickest.TargetEval>)ser2;
			Serializable ser3 = props.getDbgObj(occ, "LOCQUICKEST_BEST");
			if (ser3 != null)
				best = (ILocalTarget)ser3;				
			// Rows are rebuilt only when target info, best target and evaluations are all present;
			// otherwise the previous rows stay and are only repainted.
			if (locQuickData != null && best != null && targetEvals != null) {
				addRows (occ, locQuickData, targetCosts, best, targetEvals);
				d_selectedAgentName = occ.name;
				updateLabel();
			}
			d_table.repaint();
		} else {
			//null
			d_values = new Object[1][d_columnNames.length];			
			d_selectedAgentName = "";
			updateLabel();
			d_table.repaint();
		}
	}
	
	private void addRows  (Occupant occ, Map<ILocalTarget, LocallyQuickest.TargetInfo> locQuickData, List<LocallyQuickest.TargetCostComparer> targetCosts, ILocalTarget best, Map<ILocalTarget, LocallyQuickest.TargetEval> targetEvals) {
		// Clears the highlight first so a best target missing from the new data leaves no bold
		// row.
		d_table.putClientProperty( "HIGHLIGHTED_ROW", -1 );
		// Rows follow the map's iteration order.
		d_values = new Object[locQuickData.size()][d_columnNames.length];
		for(Map.Entry<ILocalTarget, LocallyQuickest.TargetInfo> entry : locQuickData.entrySet() ) {
			addRow (occ, entry.getKey(), entry.getValue(), findTcc(entry.getKey(), targetCosts), 
					best, targetEvals.get(entry.getKey()));
		}
	}
	
	private LocallyQuickest.TargetCostComparer findTcc (ILocalTarget key, List<LocallyQuickest.TargetCostComparer> targetCosts) {
		if (targetCosts == null)
			return(null);
		for(LocallyQuickest.TargetCostComparer tcc : targetCosts) {
			// Linear search by equals; null when there is no cost list or no entry for the target,
			// which sends addRow to its uncached branch.
			if (tcc.target.equals(key))
				return(tcc);
		}
		return(null);
	}
	
	private void addRow (Occupant occ, ILocalTarget target, LocallyQuickest.TargetInfo targetInfo, LocallyQuickest.TargetCostComparer tcc, ILocalTarget best, LocallyQuickest.TargetEval targetEval) {
		double u, dt;
		// Marks the row this target is written to for bold rendering.
		if (target.equals(best)) {
			d_table.putClientProperty( "HIGHLIGHTED_ROW", d_rowIndex );
		}		
		int colIndex = 0;
		//cell 0 - local target name
		d_table.setValueAt(target, d_rowIndex, colIndex++);
		//cell 1 - global target name
		d_table.setValueAt(targetInfo.target, d_rowIndex, colIndex++);
		OccAgent agent = d_kb.getAgent(occ);
		if (tcc != null) { //cached
			// Global distance and time are the tail values of the cached evaluation; the total
			// columns add them to the local distance and to the local time estimate taken with no
			// additional time.
			u = tcc.targetEval.getTailDist();
			dt= tcc.targetEval.getTailTime (d_kb, agent);
			double locTimeEst = tcc.localTimeEst.getTotalTimeEst (LocallyQuickest.AdditionalTimeEstType.NONE);
			// v1 and v2 of the local estimate pair are shown as q and t.
			double locQ = tcc.localTimeEst.getLocalTimeEstimate (LocallyQuickest.AdditionalTimeEstType.NONE).v1;
			double locT = tcc.localTimeEst.getLocalTimeEstimate (LocallyQuickest.AdditionalTimeEstType.NONE).v2;			
			// The TRANSPORT_DOOR estimate is shown in an elevator bracket only when it differs
			// from the estimate with no additional time; equal values of 12, for example, give
			// just the plain form.
			double locTimeElevatorEst = tcc.localTimeEst.getTotalTimeEst (LocallyQuickest.AdditionalTimeEstType.TRANSPORT_DOOR);
			double locElQ = tcc.localTimeEst.getLocalTimeEstimate (LocallyQuickest.AdditionalTimeEstType.TRANSPORT_DOOR).v1;
			double locElT = tcc.localTimeEst.getLocalTimeEstimate (LocallyQuickest.AdditionalTimeEstType.TRANSPORT_DOOR).v2;
			//cell 2 - local distance
			d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, colIndex++);
			//cell 3 - global distance
			d_table.setValueAt (Global.format(u), d_rowIndex, colIndex++);
			//cell 4 - total distance
			d_table.setValueAt(Global.format(tcc.localDist + u), d_rowIndex, colIndex++);
			//cell 5 - local time est
			if (locTimeEst != locTimeElevatorEst)
				d_table.setValueAt(Global.format(locTimeEst) + " (q: " + Global.format(locQ) + ", t: " + Global.format(locT)+ ")" + " [elev: " + Global.format(locTimeElevatorEst) + " (q: " + Global.format(locElQ) + ", t: " + Global.format(locElT)+ ")"+ "]", d_rowIndex, colIndex++);
			else
				d_table.setValueAt(Global.format(locTimeEst) + " (q: " + Global.format(locQ) + ", t: " + Global.format(locT)+ ")", d_rowIndex, colIndex++);
			//cell 6 - global time est
			d_table.setValueAt(Global.format(dt), d_rowIndex, colIndex++);
			//cell 7 - total time est
			d_table.setValueAt(Global.format(locTimeEst + dt), d_rowIndex, colIndex++);	
		} else {
			//not found in cache, assume time is the same to all targets except distance				
			u = targetEval.getTailDist();
			// Uncached targets take distances from the target evaluation; cells 2 and 4 hold raw
			// doubles rather than formatted text, and the two time cells that need a cached local
			// estimate read NA.
			dt= targetEval.getTailTime (d_kb, agent);		
			//cell 2 - local distance						
			d_table.setValueAt(targetEval.pathLenEst, d_rowIndex, colIndex++);
			//cell 3 - global distance						
			d_table.setValueAt (Global.format(u), d_rowIndex, colIndex++);
			//cell 4 - total distance						
			d_table.setValueAt(targetEval.pathLenEst + u, d_rowIndex, colIndex++);
			//cell 5 - local time est						
			d_table.setValueAt("NA", d_rowIndex, colIndex++);
			//cell 6 - global time est						
			d_table.setValueAt(Global.format(dt), d_rowIndex, colIndex++);
			//cell 7 - total time est						
			d_table.setValueAt("NA", d_rowIndex, colIndex++);						
		}	
		// Fired once per row so the view picks up the rebuilt array.
		d_tableModel.fireTableDataChanged();
		d_rowIndex++;
	}	
	
	private void updateLabel () {
		// After update(null) the label shows the prefix with an empty name.
		d_label.setText("Showing results for: " + d_selectedAgentName);
	}
	
	public Component getPanel() {
		return d_panel;
	}
}
