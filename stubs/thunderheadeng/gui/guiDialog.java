/* Stand-in for the maker's library class thunderheadeng.gui.guiDialog (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import thunderheadeng.Intl;

/** A dialog with a content pane and OK/Cancel buttons; doModal() answers OK (1) or not (0). */
public class guiDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /** Option bits: show an OK button, show a Cancel button (9 = both). */
    public static final int OK = 1, CANCEL = 8;

    private final guiPanel d_pane = new guiPanel();
    private final List<AbstractDlgListener> d_listeners = new ArrayList<>();
    private int d_result;

    public guiDialog(Window owner, String title, int options) {
        super(owner, title);
        d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if ((options & OK) != 0) {
            JButton ok = new JButton(Intl.intl("OK"));
            ok.addActionListener(e -> close(1));
            buttons.add(ok);
            getRootPane().setDefaultButton(ok);
        }
        if ((options & CANCEL) != 0) {
            JButton cancel = new JButton(Intl.intl("Cancel"));
            cancel.addActionListener(e -> close(0));
            buttons.add(cancel);
        }
        getContentPane().add(d_pane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(-1);
            }
        });
    }

    /** The panel to put the dialog's fields into. */
    public guiPanel getDialogPane() {
        return d_pane;
    }

    public void addDlgListener(AbstractDlgListener l) {
        d_listeners.add(l);
    }

    /** Called when a button closes the dialog: 1 OK, 0 Cancel, -1 close box. */
    private void close(int result) {
        d_result = Math.max(result, 0);
        for (AbstractDlgListener l : new ArrayList<>(d_listeners)) {
            if (result == 1)
                l.okPressed();
            else if (result == 0)
                l.cancelPressed();
            else
                l.closePressed();
        }
        dispose();
    }

    /** Shows the dialog and waits until it is closed; 1 if OK was pressed. */
    public int doModal() {
        d_result = 0;
        setModalityType(ModalityType.APPLICATION_MODAL);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return d_result;
    }

    /** Shows the dialog without blocking; the listeners learn how it was closed. */
    public void doModeless() {
        setModalityType(ModalityType.MODELESS);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
