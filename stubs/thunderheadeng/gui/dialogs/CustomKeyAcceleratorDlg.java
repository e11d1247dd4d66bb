/* Stand-in for the maker's library class thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui.dialogs;

import javax.swing.KeyStroke;

/** The dialog for customizing keyboard shortcuts (not offered here); only its lookup interface is used. */
public class CustomKeyAcceleratorDlg {
    /** Finds the key stroke the user assigned to an action. */
    public interface ICustomKeyUIHelper {
        /** The key stroke of the action with that id, null if none. */
        KeyStroke getKeyStrokeForID(String id);
    }
}
