/* Stand-in for the maker's library interface thunderheadeng.gui.IEditor (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

/** An editor panel for one data object of type T at a time. */
public interface IEditor<T> {
    /** The object to show while the edits are previewed (the same object when there is no preview copy). */
    T preview(T previewObj);

    guiPanel getEditorPanel();

    /** Loads the object into the editor (null clears it). */
    void init(T dataObj);

    /** Writes the edits into the object and returns it. */
    T commit(T dataObj);
}
