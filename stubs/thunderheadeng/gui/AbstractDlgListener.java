/* Stand-in for the maker's library class thunderheadeng.gui.AbstractDlgListener (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

/** Told which button closed a {@link guiDialog}; every method does nothing unless overridden. */
public abstract class AbstractDlgListener {
    public void okPressed() {
    }

    public void cancelPressed() {
    }

    /** The dialog was closed by its window's close box. */
    public void closePressed() {
    }
}
