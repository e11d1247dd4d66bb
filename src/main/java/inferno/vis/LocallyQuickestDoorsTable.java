/*
 * Shows, for one selected agent, a square grid comparing each pair of candidate local targets
 * recorded in the simulation's debug data. Row 0 and column 0 hold target names sorted by their
 * string form, and the cell at row i+1, column j+1 holds what the i-th target's compareTo returns
 * against the j-th. Columns are added on demand through the inherited model, so every rebuild
 * starts from a single column.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocallyQuickestDoorsTable extends AbstractTable{
	private String d_selectedAgentName;
	
	public LocallyQuickestDoorsTable (KB kb) {
		super(kb);
	}
		
	public void initModel (String moduleName) throws SecurityException, ClassNotFoundException {
		//column/row names will be updated in update method
		d_values = new Object[1][1];
		d_columnNames= new String [] { "0" };			
	}
 
	@SuppressWarnings("unchecked")
	public void update (List<Object> data) {
		if ( data !=null ) {
			IProps props = d_kb.getProps();	
			// The first list item must be an OccAgent.
			OccAgent agent = (OccAgent) data.get(0);
			Occupant occ = agent.getOcc();

			List<LocallyQuickest.TargetCostComparer> targetCosts = null;
			ILocalTarget best = null;
			
			Serializable ser0 = props.getDbgObj(occ, "LOCQUICKEST_TARGETCOSTS");
			if (ser0 != null)
				targetCosts = (List<LocallyQuickest.TargetCostComparer>)ser0;
			Serializable ser3 = props.getDbgObj(occ, "LOCQUICKEST_BEST");
			if (ser3 != null)
				best = (ILocalTarget)ser3;				
			
			d_selectedAgentName = occ.name;
			// Without a cost list the grid is left as it was, though the agent's name is still
			// recorded.
			if (targetCosts != null) {
				updateDoorsTable (targetCosts, best, agent);
				d_table.repaint();
			}	
		} else {
			//null
			d_values = new Object[1][1];
			d_columnNames= new String [] { "0" };	
			// Also shrinks DefaultTableModel's own column list, which addColumn had grown.
			d_tableModel.setColumnCount(1);
			d_selectedAgentName = "";
			d_table.repaint();
		}
	}
	
	private void updateDoorsTable  (List<LocallyQuickest.TargetCostComparer> targetCosts, ILocalTarget best, OccAgent agent) {
		// A finished agent keeps whatever grid was shown before.
		if (agent.isDone()) 
			return;
		//rows
		Collections.sort(targetCosts, new Comparator<LocallyQuickest.TargetCostComparer>() {
            public int compare(
                    final LocallyQuickest.TargetCostComparer o1,
                    final LocallyQuickest.TargetCostComparer o2
            )
            {
                return o1.target.toString().compareTo(o2.target.toString());
            }
		});
		// One header row plus one row per target, but only one column; with three targets the
		// inner loop grows it to four columns.
		d_values = new Object[targetCosts.size()+1][1];
		for(int row =0; row < targetCosts.size(); row++) {	
			d_table.setValueAt(targetCosts.get(row).target.toString(), row+1, 0);					
			//columns
			for(int col = 0; col < targetCosts.size(); col++) {
				if (d_tableModel.getColumnCount() <= col+1)
					d_tableModel.addColumn(col, new Object[targetCosts.size()]);
				if (row == 0)
					d_tableModel.setValueAt(targetCosts.get(col).target.toString(), row, col+1);
				//fill in the table					
				if (row != col ) {
					//row y column x - doors only!					
					d_tableModel.setValueAt(targetCosts.get(row).compareTo(d_kb, agent, best, targetCosts.get(col)), row+1, col+1);
				}	
				d_tableModel.fireTableDataChanged();
			}
		}	
	}	
}
