/* Stand-in for the maker's library class thunderheadeng.gui.guiCheckBox (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JCheckBox;

/** A check box of the maker's dialogs that knows whether it was toggled. */
public class guiCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified;

    public guiCheckBox(String text) {
        this(text, false);
    }

    public guiCheckBox(String text, boolean selected) {
        super(text, selected);
        addItemListener(e -> d_modified = true);
    }

    /** Whether the box was toggled since setModified(false). */
    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }
}
