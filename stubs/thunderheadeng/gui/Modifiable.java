/* Stand-in for the maker's library interface thunderheadeng.gui.Modifiable (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

/** An editor that knows whether the user changed its value since it was loaded or saved. */
public interface Modifiable {
    boolean isModified();

    void setModified(boolean modified);
}
