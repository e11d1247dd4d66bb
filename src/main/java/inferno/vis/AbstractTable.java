/*
 * Serves as the base for Swing tables whose cells live in a shared two-dimensional array,
 * d_values, that subclasses fill in initModel and rebuild in update. The inner TableModel answers
 * every read and write from that array and from d_columnNames instead of the storage
 * DefaultTableModel keeps, and grows both by copying into larger arrays. The JTable built here
 * renders rows in alternating colours and shows in bold the row whose index is stored in the
 * HIGHLIGHTED_ROW client property. A tooltip repeats the text of the cell under the pointer.
 */
package inferno.vis;

import inferno.sim.KB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Global;

public abstract class AbstractTable {
	protected Object [][] d_values;
	protected String[] d_columnNames;
	protected JTable d_table;
	protected KB d_kb;
	protected TableModel d_tableModel;
	
	public AbstractTable () {
		createTable(null);
	}

	public AbstractTable (String moduleName) {
		createTable(moduleName);
	}

	/**
	 * Stores the knowledge base before createTable so initModel can already read d_kb.
	 */
	public AbstractTable (KB kb) {
		d_kb = kb;
		createTable(null);
	}

	private void createTable(String moduleName) {
		try {
			// Subclasses must leave d_values with at least one row here, because the model takes
			// its column count from d_values[0].
			initModel(moduleName);
		} catch (SecurityException | ClassNotFoundException e) {
			e.printStackTrace();
		}	
		d_tableModel = new TableModel();
		JTable table = new JTable (d_tableModel ) {
			private static final long serialVersionUID = 680681707501706172L;

			@Override
		    public String getToolTipText(MouseEvent e) {
				Point p = e.getPoint();
		        int rowIndex = rowAtPoint(p);
		        int colIndex = columnAtPoint(p);
		        int realColumnIndex = convertColumnIndexToModel(colIndex);
		        Object value = this.getValueAt(rowIndex, realColumnIndex);
			    if ( value != null )
			    	return value.toString();
			    else
			    	return "";
		    }
		 };
		 // -1 matches no row, so nothing is bold until a subclass stores a row index; the renderer
		 // casts this property to Integer, so only Integer values may be put here.
		 table.putClientProperty( "HIGHLIGHTED_ROW", -1 );
		 table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
	     {
			private static final long serialVersionUID = 4147873430167420174L;

			@Override
	         public Component getTableCellRendererComponent(JTable table, Object value,
	                 boolean isSelected, boolean hasFocus, int row, int column)
	         {
		        Component c = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
		        
		        c.setBackground( row % 2 == 0 ? Color.white : new Color(135, 206, 250) );
		        c.setForeground(Color.black);
		        // Bold only the row equal to HIGHLIGHTED_ROW; every other row is set back to plain
		        // because the same renderer component is reused for every cell.
		        c.setFont( row == ((Integer)table.getClientProperty( "HIGHLIGHTED_ROW" )).intValue() ? c.getFont().deriveFont(Font.BOLD) : c.getFont().deriveFont(Font.PLAIN));
		        
		        return c;
	         }
	     }
		 );

		table.getTableHeader ().setFont (table.getTableHeader ().getFont ().deriveFont (Font.BOLD ));
		table.setRowSelectionAllowed(true);
		table.setSelectionForeground(new Color( 30, 144, 255 ));
		table.setRowHeight(20);
		
		d_table = table;
    }
	
	abstract public void initModel (String moduleName) throws SecurityException, ClassNotFoundException;
	
	abstract public void update (List<Object> data);
	
	public void update (Object selectedItem) {
		List<Object> list = new ArrayList<Object>();
		list.add(selectedItem);
		this.update(list);
	}
	
	/**
	 * Passes each component through Global.format and parses the text back with the default
	 * locale's NumberFormat, so text that locale cannot read raises ParseException. A null tuple
	 * gives null.
	 */
	protected static Vector3d format(Tuple3d in) throws ParseException {
		if (in == null)
			return null;
		NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
		Number x = fmt.parse(Global.format(in.x));
		Number y = fmt.parse(Global.format(in.y));
		Number z = fmt.parse(Global.format(in.z));
		return new Vector3d(x.doubleValue(), y.doubleValue(), z.doubleValue());
	}
	
	public Component getTable() {
		return d_table;
	}
	
	public class TableModel extends DefaultTableModel {
		private static final long serialVersionUID = -1617280053445478855L;


		/**
		 * Out-of-range indices, including the -1 a JTable passes for points outside the rows,
		 * return null instead of throwing.
		 */
		public Object getValueAt(int row, int col) {
			if (row >= 0 && col >= 0 && row < getRowCount() && col < getColumnCount()) {
				return d_values[row][col];
			} else {
				return null;
			}
		}	
		public int getRowCount() {
			return d_values.length;
		}
		public int getColumnCount() {
			// A grid with no rows makes this throw ArrayIndexOutOfBoundsException.
			return d_values[0].length;
		}
		public String getColumnName(int col) {
			return d_columnNames[col];
		}
		public void setValueAt(Object value, int row, int col) {
			if (row >= 0 && col >= 0 && row < getRowCount() && col < getColumnCount()) {
				d_values[row][col] = value;
			}
	     	// Fired even when the indices were out of range and nothing was stored.
	     	fireTableCellUpdated(row, col);
	    }	
		/**
		 * Copies the grid into one that is a row longer; for a 2 by 3 grid the new row lands at
		 * index 2. Only the first column-count entries of row are read, so it must be at least
		 * that long.
		 */
		public void addRow(Object[] row) {
			Object[][] newValues = new Object [d_values.length+1][d_values[0].length];
			for (int i = 0; i < d_values.length; ++i) {
				for (int j = 0; j < d_values[0].length; ++j) {
					newValues[i][j] = d_values[i][j];
				}
			}
			for (int j = 0; j < d_values[0].length; ++j) {
				newValues[d_values.length][j] = row[j];
			}
			d_values = newValues;
			fireTableDataChanged();
			}
		public void addColumn(Object columnName, Object[] columnData) {
		    Object[][] newValues = new Object [d_values.length][d_values[0].length+1];
		    String[] newColumnNames= new String [d_columnNames.length+1];
			for (int i = 0; i < d_values.length; ++i) {
				for (int j = 0; j < d_values[0].length; ++j) {
					newValues[i][j] = d_values[i][j];
				}
			}
			for (int col = 0; col < d_columnNames.length; ++col) {
				newColumnNames[col] = d_columnNames[col];
			}
			// The new column is titled by its index, e.g. "1" when one column existed; the
			// columnName argument reaches only DefaultTableModel's own storage, while
			// getColumnName reads d_columnNames.
			newColumnNames[newColumnNames.length-1] = "" + (newColumnNames.length-1);	
			d_columnNames = newColumnNames;
			for (int j = 0; j < d_values[0].length; ++j) {
				newValues[j][d_values[0].length] = columnData[j];
			}
			d_values = newValues;
			// DefaultTableModel.addColumn fires a structure change, so the JTable rebuilds its
			// columns from getColumnCount.
			super.addColumn(columnName, columnData);
			fireTableDataChanged();
			}
	 }
	
	public class ColumnModel extends DefaultTableColumnModel {
		private static final long serialVersionUID = 6998306007582175707L;
	}
}
