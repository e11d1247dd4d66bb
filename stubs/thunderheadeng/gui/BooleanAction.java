/* Stand-in for the maker's library class thunderheadeng.gui.BooleanAction (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;

/** An on/off action (for check box menu items and toggle buttons): performing it flips its selected state. */
public abstract class BooleanAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    protected BooleanAction(String desc, boolean initValue, Icon icon) {
        super(desc, icon);
        putValue(SELECTED_KEY, initValue);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    /** Takes the state of the toggle button that fired, or flips the state. */
    @Override
    public void actionPerformed(ActionEvent e) {
        boolean value = e.getSource() instanceof AbstractButton ? ((AbstractButton) e.getSource()).isSelected() : !isSelected();
        putValue(SELECTED_KEY, value);
    }
}
