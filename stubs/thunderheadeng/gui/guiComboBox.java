/* Stand-in for the maker's library class thunderheadeng.gui.guiComboBox (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** A combo box of the maker's dialogs (a plain Swing combo box whose items can be replaced at once). */
public class guiComboBox<T> extends JComboBox<T> {
    private static final long serialVersionUID = 1L;

    public guiComboBox() {
    }

    public guiComboBox(T[] values) {
        super(values);
    }

    /** Replaces the items (the caller chooses the selection afterwards). */
    public void setItems(List<T> items) {
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        for (T item : items)
            model.addElement(item);
        setModel(model);
    }

    /** Selects the item at the index; an index past the items (e.g. 0 of an empty list) selects nothing. */
    @Override
    public void setSelectedIndex(int index) {
        super.setSelectedIndex(index < getItemCount() ? index : -1);
    }

    /** The selected item, typed. */
    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }
}
