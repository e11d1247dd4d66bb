/*
 * Draws tree rows. The default renderer sets up the label, then the shared decorator fills in its
 * content.
 */
package merlin.treeview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

public class CellRenderer extends DefaultTreeCellRenderer {
  private static final long serialVersionUID = -4538221020893152290L;

  private final MerlinData d_data;

  private IMerlinObj d_lastObj = null;

  public CellRenderer(MerlinData data) {
    d_data = data;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Passes an empty value so the default label text is blank and the decorator supplies what is
    // shown.
    Component c = super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);

    d_lastObj = null;
    // Remembers the object only when decoration succeeded; otherwise it is left null.
    if (guiUtil.decorateCellRenderer(d_data, value, this, sel, hasFocus))
      d_lastObj = (IMerlinObj)value;

    return c;
  }
}
