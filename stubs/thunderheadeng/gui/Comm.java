/* Stand-in for the maker's library class thunderheadeng.gui.Comm (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Attached to the fields of an editor panel: any edit marks the panel modified. */
public class Comm implements DocumentListener, ActionListener {
    private final Modifiable d_owner;

    public Comm(Modifiable owner) {
        d_owner = owner;
    }

    /** A field of the owner changed. */
    public void touch(Object event) {
        d_owner.setModified(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        touch(e);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        touch(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        touch(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        touch(e);
    }
}
