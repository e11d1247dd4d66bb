/* Stand-in for the maker's library class thunderheadeng.gui.guiComboBox (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JComboBox;

/** A combo box of the maker's dialogs (a plain Swing combo box here). */
public class guiComboBox<T> extends JComboBox<T> {
    private static final long serialVersionUID = 1L;

    public guiComboBox() {
    }

    public guiComboBox(T[] values) {
        super(values);
    }
}
