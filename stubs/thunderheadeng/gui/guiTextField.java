/* Stand-in for the maker's library class thunderheadeng.gui.guiTextField (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JTextField;

/** A text field of the maker's dialogs (a plain Swing text field). */
public class guiTextField extends JTextField {
    private static final long serialVersionUID = 1L;

    public guiTextField() {
    }

    public void setValue(String text) {
        setText(text);
    }
}
