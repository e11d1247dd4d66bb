/*
 * Builds a two-column Swing table of property names and values for subclasses that describe their
 * properties through reflected fields. Construction calls the abstract initModel first, which must
 * fill d_properties, and the row count and the size of the value array are fixed from it at that
 * moment. Values are then written through setValueAt on column 1 and shown with alternating row
 * colours and a tooltip holding the cell text. update(Object) wraps a single item and hands it to
 * the subclass's update(List).
 */
package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class AbstractPropertiesTable {
	protected JTable d_table;
	
	private String [] d_columnNames = { "Property", "Value" };
	protected String [] d_properties;
	protected Field [] d_fields;
	
	/**
	 * Both constructors run createPropertiesTable while the superclass is still being built, so
	 * subclass field initializers have not run yet when initModel is called.
	 */
	public AbstractPropertiesTable () {
		createPropertiesTable(null);
	}

	public AbstractPropertiesTable (Field[] classFields) {
		createPropertiesTable(classFields);
    }
	private synchronized void createPropertiesTable(Field[] classFields) {
		try {
			initModel(classFields);
		} catch (SecurityException | ClassNotFoundException e) {
			// A failure in initModel is only printed; d_properties must still be non-null
			// afterwards or the next line throws NullPointerException.
			e.printStackTrace();
		}	
		// Create values table
		final Object[] values = new Object[d_properties.length];
		JTable table = new JTable ( new AbstractTableModel() {
			private static final long serialVersionUID = 5907506267694790168L;

			@Override
			public Object getValueAt(int row, int col) {
				if (row >= 0 && row < d_properties.length) {
					switch (col) {
					case 0:
						return d_properties[row];
					default:
						return values[row];
					}
				} else {
					return null;
				}
			}	
			public int getRowCount() {
				return d_properties.length;
			}
			public int getColumnCount() {
				return d_columnNames.length;
			}
			public String getColumnName(int col) {
				return d_columnNames[col];
			}
			public void setValueAt(Object value, int row, int col) {
				// Only column 1 is meant to be written; apart from the assertion the column index
				// is ignored and the value goes into the row's value slot.
				assert col == 1;
				values[row] = value;
		     	fireTableCellUpdated(row, col);
		    }	
	     } ) {
			private static final long serialVersionUID = 5764059496306031210L;

			@Override
		    public String getToolTipText(MouseEvent e) {
				Point p = e.getPoint();
		        // Below the last row rowAtPoint gives -1, which the model's range check turns into
		        // null and so into an empty tooltip.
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
		 table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
	     {
			private static final long serialVersionUID = 6390069329843694744L;

			@Override
	         public Component getTableCellRendererComponent(JTable table, Object value,
	                 boolean isSelected, boolean hasFocus, int row, int column)
	         {
				 try {			
			        Component c = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
			 		
			        // Even rows are white and odd rows light blue, e.g. row 3 gets Color(135, 206,
			        // 250).
			        c.setBackground( row % 2 == 0 ? Color.white : new Color(135, 206, 250) );
			        c.setForeground(Color.black);
			        return c;
				 } catch (ConcurrentModificationException e) {
					 return null;
				 }
	         }
	     }
		 );
		table.getTableHeader ().setFont (table.getTableHeader ().getFont ().deriveFont (Font.BOLD ));
		table.setRowSelectionAllowed(true);
		table.setSelectionForeground(new Color( 30, 144, 255 ));
		table.setRowHeight(20);
		
		d_table = table;
	}
	
	abstract public void initModel (Field[] classFields) throws SecurityException, ClassNotFoundException;
	
	abstract public void update(List<Object> data);
	
	/**
	 * Wraps one item in a one-element list so subclasses only implement the list form.
	 */
	public void update (Object selectedItem) {
		List<Object> list = new ArrayList<Object>();
		list.add(selectedItem);
		this.update(list);
	}
	
	public Component getTable() {
		return d_table;
	}
	
	public class FieldNamePair implements Comparable<Object> {
		protected Field field;
		protected String name;
		
		public FieldNamePair(Field field, String name) {
			this.field = field;
			this.name = name;
		}

		/**
		 * Orders pairs by name; an argument that is not a FieldNamePair throws ClassCastException.
		 */
		public int compareTo(Object arg0) {
			FieldNamePair other = (FieldNamePair) arg0;
			return name.compareTo(other.name);
		}
	}
}
