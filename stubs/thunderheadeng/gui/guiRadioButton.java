/* Stand-in for the maker's library class thunderheadeng.gui.guiRadioButton (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JRadioButton;

/** A radio button of the maker's dialogs (a plain Swing radio button). */
public class guiRadioButton extends JRadioButton {
    private static final long serialVersionUID = 1L;

    public guiRadioButton(String text) {
        super(text);
    }
}
