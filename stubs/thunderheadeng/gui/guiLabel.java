/* Stand-in for the maker's library class thunderheadeng.gui.guiLabel (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JLabel;

/** A label of the maker's dialogs (a plain Swing label here). */
public class guiLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiLabel(String text) {
        super(text);
    }
}
