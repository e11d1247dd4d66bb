/* Stand-in for the maker's library class thunderheadeng.gui.guiButtonGroup (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** A button group made from its buttons at once. */
public class guiButtonGroup extends ButtonGroup {
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton[] buttons) {
        for (AbstractButton b : buttons)
            add(b);
    }
}
