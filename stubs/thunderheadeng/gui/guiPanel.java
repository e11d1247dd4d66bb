/* Stand-in for the maker's library class thunderheadeng.gui.guiPanel (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import thunderheadeng.Intl;

/** A panel of the maker's dialogs that tracks whether the user modified its fields (through its {@link Comm}). */
public class guiPanel extends JPanel implements Modifiable {
    private static final long serialVersionUID = 1L;

    protected final Comm d_comm = new Comm(this);
    private boolean d_modified;

    public guiPanel() {
    }

    public guiPanel(LayoutManager layout) {
        super(layout);
    }

    /** The listener that marks this panel modified when a field it is attached to changes. */
    public Comm getComm() {
        return d_comm;
    }

    /** Checks the value fields inside the panel: false (with a message if showWarn) if one holds text that is not a valid value; allowModify lets the bad text be replaced by the field's last value. */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        for (guiValueField f : valueFields(this, new ArrayList<>())) {
            if (f.isShowing() && f.isEnabled() && !f.isTextValid()) {
                if (showWarn)
                    JOptionPane.showMessageDialog(this, Intl.intl("Invalid value:") + " " + f.getText(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
                if (allowModify)
                    f.getValue();
                return false;
            }
        }
        return true;
    }

    private static List<guiValueField> valueFields(Container c, List<guiValueField> result) {
        for (Component child : c.getComponents()) {
            if (child instanceof guiValueField)
                result.add((guiValueField) child);
            else if (child instanceof Container)
                valueFields((Container) child, result);
        }
        return result;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }
}
