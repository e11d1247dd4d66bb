/*
 * Builds a Swing panel where a drop-down of names picks which object a properties table displays.
 * The names are keys into the given map, and each selection change looks up the mapped object and
 * passes it to the table's update. getSelection returns that same mapped object. The panel stacks
 * a titled selection area above a scrolling view of the table, and a custom renderer shows each
 * name as a tooltip while the list is open.
 */
package inferno.vis;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <p>
 * Combo box (drop down list) to select a field name and its corresponding
 * table are collected in this panel.
 * </p>
 */
public class SelectionTablePanel {

    private javax.swing.JPanel panel;

    private javax.swing.JComboBox<String> comboBox;

    private HashMap<String, Object> map;

    public SelectionTablePanel(AbstractPropertiesTable table, String[] names, HashMap<String, Object> map) {
        this.map = map;

        // sort names

        Arrays.sort(names);

        // The names array is sorted in place just before this, so the caller's array is reordered
        // too and the combo lists names alphabetically.
        comboBox = new javax.swing.JComboBox<>(names);

        // fixed prototype value determines the combo box width

        comboBox.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxx");

        // Fills the table once for the initially selected name, the first sorted entry when names
        // is non-empty, so it is not blank before any user action.
        table.update(map.get(comboBox.getSelectedItem()));

        comboBox.addActionListener(
                                   new ActionListener() {
                                       public void actionPerformed(ActionEvent e) {
                                           table.update(map.get(comboBox.getSelectedItem()));
                                       }
                                   });

        //combo box
        comboBox.setMaximumRowCount(30);

        ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();

        comboBox.setRenderer(renderer);

        //combo box tool tips
        renderer.setTooltips(Arrays.asList(names));

        // selection panel
        JPanel paneSelection = new JPanel(new BorderLayout());

        paneSelection.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createTitledBorder("Select a node"),
                                                                               javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        paneSelection.add(comboBox, BorderLayout.CENTER);

        // put selection panel and table together
        panel = new JPanel(new BorderLayout());

        panel.add(paneSelection, BorderLayout.NORTH);

        panel.add(new JScrollPane(table.getTable()), BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return panel;
    }

    public Object getSelection() {
        return map.get(comboBox.getSelectedItem());
    }

    public class ComboboxToolTipRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = -8165839533302420048L;

        List<String> tooltips;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Index -1 is the closed combo's own display cell, which gets no tooltip. For
            // open-list rows the tooltip is the name at that index, which shows the full text when
            // the fixed prototype width cuts a long name.
            if (-1 < index && null != value && null != tooltips) {
                list.setToolTipText(tooltips.get(index));
            }

            return comp;
        }

        public void setTooltips(List<String> tooltips) {
            this.tooltips = tooltips;
        }
    }

}
