/* Stand-in for the maker's library class thunderheadeng.gui.GridBagHelper (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Lays out a container row by row with a GridBagLayout. A row is a list of items: a Component or a String (a label) starts a
 * cell; after a cell, a Double sets its horizontal weight, an Integer its column span (0 = REMAINING: to the end of the row),
 * a Fill its fill, an int[] its {column span, row span} and a double[] its {horizontal, vertical} weights.
 * Cells with a weight stretch that way.
 */
public class GridBagHelper {
    /** Column span of a cell that takes the rest of its row. */
    public static final int REMAINING = GridBagConstraints.REMAINDER;

    public enum Fill {
        HORIZONTAL(GridBagConstraints.HORIZONTAL);

        final int value;

        Fill(int value) {
            this.value = value;
        }
    }

    private static final int INDENT = 16;

    private final Container d_cont;
    private int d_row, d_col, d_indent;
    private boolean d_stretchedRow;
    /** Space between rows and between columns, in pixels. */
    public int rowSpace = 4, colSpace = 6;

    public GridBagHelper(Container cont) {
        this(cont, true);
    }

    /** With border, a margin is kept around the contents. */
    public GridBagHelper(Container cont, boolean border) {
        d_cont = cont;
        cont.setLayout(new GridBagLayout());
        if (border && cont instanceof JComponent && ((JComponent) cont).getBorder() == null)
            ((JComponent) cont).setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    private GridBagConstraints newCell(int indent) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = d_col;
        c.gridy = d_row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(d_row > 0 ? rowSpace : 0, d_col > 0 ? colSpace : indent, 0, 0);
        return c;
    }

    private static Component toComp(Object o) {
        return o instanceof Component ? (Component) o : new JLabel((String) o);
    }

    private void addRow(int indent, Object[] items) {
        List<Component> comps = new ArrayList<>();
        List<GridBagConstraints> cells = new ArrayList<>();
        GridBagConstraints cell = null;
        for (Object o : items) {
            if (o instanceof Component || o instanceof String) {
                comps.add(toComp(o));
                cells.add(cell = newCell(cells.isEmpty() ? indent : 0));
            } else if (o instanceof Number) {
                if (o instanceof Integer)
                    cell.gridwidth = (Integer) o;
                else
                    cell.weightx = ((Number) o).doubleValue();
            } else if (o instanceof Fill) {
                cell.fill = ((Fill) o).value;
            } else if (o instanceof int[]) {
                cell.gridwidth = ((int[]) o)[0];
            } else if (o instanceof double[]) {
                cell.weightx = ((double[]) o)[0];
                cell.weighty = ((double[]) o)[1];
            } else {
                throw new IllegalArgumentException("Not a layout item: " + o);
            }
        }
        int x = d_col;
        for (int i = 0; i < comps.size(); i++) {
            GridBagConstraints c = cells.get(i);
            c.gridx = x;
            if (c.fill == GridBagConstraints.NONE && (c.weightx > 0 || c.weighty > 0))
                c.fill = c.weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
            d_stretchedRow |= c.weighty > 0;
            d_cont.add(comps.get(i), c);
            x += c.gridwidth > 0 ? c.gridwidth : 1;
        }
        nextRow();
    }

    /** Adds a row of cells (see the class comment). */
    public void addRow(Object... items) {
        addRow(d_indent, items);
    }

    /** Adds a row whose first cell is indented one step more. */
    public void addIdentRow(Object... items) {
        addRow(d_indent + INDENT, items);
    }

    /** Adds one component (or label) taking the whole row, stretched both ways. */
    public void addFilledRow(Object item) {
        GridBagConstraints c = newCell(d_indent);
        c.gridwidth = REMAINING;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        d_cont.add(toComp(item), c);
        nextRow();
    }

    /** Adds a cell to the current row. */
    public void add(Object item) {
        addCol(toComp(item));
    }

    /** Adds a cell with a horizontal weight to the current row. */
    public void add(Component comp, double weightx) {
        GridBagConstraints c = newCell(d_indent);
        c.weightx = weightx;
        c.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        d_cont.add(comp, c);
        d_col++;
    }

    /** Adds a cell to the current row. */
    public void addCol(Component comp) {
        d_cont.add(comp, newCell(d_indent));
        d_col++;
    }

    public void nextRow() {
        d_row++;
        d_col = 0;
    }

    public void indent() {
        d_indent += INDENT;
    }

    public void unindent() {
        d_indent = Math.max(0, d_indent - INDENT);
    }

    /** Ends the layout: unless a row stretches vertically, a last empty row takes the spare height so the rows stay at the top. */
    public void finalizeRows() {
        if (d_stretchedRow)
            return;
        GridBagConstraints c = newCell(0);
        c.gridx = 0;
        c.gridwidth = REMAINING;
        c.weighty = 1;
        d_cont.add(Box.createGlue(), c);
        d_row++;
    }
}
