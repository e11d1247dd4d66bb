/*
 * Builds a Swing panel that shows, for one occupant, a table of per-direction navigation costs
 * read from the knowledge base's "NAVMESH_DIR" debug object, with the best direction's row marked
 * through a table client property. Two injected functions choose which cost values and which total
 * fill each row, so one class can show different cost views under different messages. When
 * enabled, a list under the table names high-cost occupants, and picking one selects that agent,
 * deselects the others, re-renders the GL view and refreshes the window's tables. initModel sets
 * the columns and row count that update later writes into.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/**
 * <p>
 * Shows navigation "mesh" table.
 * </p>
 */
public class NavigateMeshTable extends AbstractTable {

    /**
     * Stays null unless showHighCostOccs was true; every use is guarded by d_showHighCostOccs.
     */
    private javax.swing.JList<?> d_highCostOccsList;

    private KB d_kb;

    private GLWindow d_glWindow;

    private String d_selectedAgentName;

    private JPanel d_panel = new JPanel(new BorderLayout());

    private JLabel d_label;

    /**
     * Result is indexed once per entry of rowData.costs in addRow, so it must be at least that
     * long.
     */
    private Function<NavigateMeshData.DirData, double[]> d_getDirData;

    private Function<NavigateMeshData.DirData, Double> d_getTotal;

    private boolean d_showHighCostOccs;

    private String d_msg;

    public NavigateMeshTable(KB kb,
                             GLWindow glWindow,
                             Function<NavigateMeshData.DirData, double[]> getDirData,
                             Function<NavigateMeshData.DirData, Double> getTotal,
                             String msg,
                             boolean showHighCostOccs) {

        // data from kb
        d_kb = kb;

        // data from gl window
        d_glWindow = glWindow;

        d_getDirData = getDirData;

        d_getTotal = getTotal;

        d_msg = msg;

        d_showHighCostOccs = showHighCostOccs;

        // label
        d_label = new JLabel(d_msg + ", showing results for: ");

        d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));

        d_panel.add(d_label, BorderLayout.NORTH);

        JScrollPane p = new JScrollPane(d_table);

        // Keeps the scroll pane's default width but fixes its preferred height at 330 pixels.
        p.setPreferredSize(new Dimension(p.getPreferredSize().width, 330));

        d_panel.add(p, BorderLayout.CENTER);

        if (d_showHighCostOccs) {
            // high cost occs list
            d_highCostOccsList = new JList<>();

            d_highCostOccsList.setPreferredSize(new Dimension(100, 100));

            d_highCostOccsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);

            d_highCostOccsList.setName("High cost occupants");

            d_highCostOccsList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // A cleared selection gives null, which is ignored so agents keep their
                    // current selection state.
                    String occName = (String) d_highCostOccsList.getSelectedValue();

                    if (occName == null) {
                        return;
                    }

                    // Matches by occupant name: each matching agent is selected and triggers a
                    // render and table update, and every other active agent is deselected, so
                    // agents sharing a name would all end up selected.
                    for (OccAgent agent : d_kb.getActiveAgents()) {
                        if (agent.getOcc().name.equals(occName)) {
                            // select
                            agent.setSelected(true);

                            // redraw and update tables
                            d_glWindow.getGLView().render();

                            d_glWindow.updateTables(agent);
                        } else {
                            // de-select
                            agent.setSelected(false);
                        }
                    }
                }
            });

            JPanel navMeshListPanel = new JPanel(new BorderLayout());

            navMeshListPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("High cost occupants"),
                                                                          BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            navMeshListPanel.add(d_highCostOccsList, BorderLayout.WEST);

            d_panel.add(navMeshListPanel, BorderLayout.SOUTH);
        }
    }

    @Override
    public void initModel(String className) throws java.lang.SecurityException, java.lang.ClassNotFoundException {
        List<String> columnNames = new ArrayList<>();

        // Columns run "dir", one per Behavior value, then "total"; with three behaviors that is
        // five columns.
        columnNames.add("dir");

        for (NavigateMeshData.Behavior behavior : NavigateMeshData.Behavior.values()) {
            columnNames.add(behavior.desc);
        }

        columnNames.add("total");

        d_columnNames = (String[]) theUtil.toArray(columnNames, String.class);

        // Fifteen rows bound how many directions a single occupant can show.
        d_values = new Object[15][d_columnNames.length];
    }

    /**
     * Null input resets the view; otherwise only the first element is used and must be an
     * Occupant.
     */
    public void update(List<Object> data) {
        if (data != null) {
            clearTable();

            IProps props = d_kb.getProps();

            Occupant occ = (Occupant) data.get(0);

            int rowIndex = 0;

            // Without this debug object the table stays blank while the label, highlight and list
            // keep their previous contents.
            Serializable ser = props.getDbgObj(occ, "NAVMESH_DIR");

            if (ser != null) {
                List<NavigateMeshData.DirData> navMeshData = ((NavigateMeshData) ser).getData();

                for (NavigateMeshData.DirData rD : navMeshData) {
                    addRow(rD, rowIndex++);
                }

                // update label
                d_selectedAgentName = occ.name;

                updateLabel();

                // The best direction index becomes the highlighted row; the null branch stores -1
                // to mark no highlight.
                d_table.putClientProperty("HIGHLIGHTED_ROW", ((NavigateMeshData) ser).getBestDirIndex());

                d_table.repaint();

                // update high cost occs list
                showHighCostOccs(((NavigateMeshData) ser).getHighCostOccs());
            }
        } else {
            clearTable();

            // update label
            d_selectedAgentName = "";

            updateLabel();

            // The list exists only when the flag is set, so clearing it without this check would
            // fail.
            if (d_showHighCostOccs) {
                // clear list selection
                d_highCostOccsList.clearSelection();
            }

            // clear highlighted row
            d_table.putClientProperty("HIGHLIGHTED_ROW", -1);

            d_table.repaint();
        }
    }

    /**
     * Blanks every cell with an empty string instead of removing rows, so the row count never
     * changes.
     */
    private void clearTable() {
        for (int row = 0; row < d_table.getRowCount(); row++) {
            for (int col = 0; col < d_table.getColumnCount(); col++) {
                d_table.setValueAt("", row, col);
            }
        }
    }

    private void updateLabel() {
        d_label.setText(d_msg + ": showing results for: " + d_selectedAgentName);
    }

    private void addRow(NavigateMeshData.DirData rowData, int rowIndex) {
        int colIndex = 0;

        // If formatting the direction throws, the trace is printed and its cell stays blank, but
        // the cost and total cells are still filled.
        try {
            d_table.setValueAt(format(rowData.dir), rowIndex, colIndex++);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for (int m = 0; m < rowData.costs.length; m++) {
            // The function is applied anew for each column and only element m of its result is
            // used.
            d_table.setValueAt(Global.format(d_getDirData.apply(rowData)[m]), rowIndex, colIndex++);
        }

        // The total goes in the column right after the last cost, matching "total" when costs has
        // one entry per Behavior.
        d_table.setValueAt(Global.format(d_getTotal.apply(rowData).doubleValue()), rowIndex, colIndex++);
    }

    private void showHighCostOccs(Collection<OccAgent> highCostOccs) {
        if (!d_showHighCostOccs) {
            return;
        }

        // A fresh model replaces the old one on each call, so the list shows exactly the current
        // occupant's high-cost agents and loses any earlier selection.
        DefaultListModel listModel = new DefaultListModel<>();

        highCostOccs.forEach(x -> listModel.addElement(x.getOcc().name));

        d_highCostOccsList.setModel(listModel);
    }

    public javax.swing.JList<?> getHighCostOccsList() {
        return d_highCostOccsList;
    }

    public Component getPanel() {
        return d_panel;
    }

}
