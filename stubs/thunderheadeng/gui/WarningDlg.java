/* Stand-in for the maker's library class thunderheadeng.gui.WarningDlg (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import thunderheadeng.util.Warning;

/** A dialog listing warnings (title and details of each) under a message. */
public class WarningDlg<T extends Warning> extends guiDialog {
    private static final long serialVersionUID = 1L;

    private WarningDlg(Component parent, String title, String msg, Collection<T> warnings) {
        super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title, OK);
        StringBuilder text = new StringBuilder();
        for (T w : warnings)
            text.append(w.title).append('\n').append("    ").append(w.message).append("\n\n");
        JTextArea area = new JTextArea(text.toString().trim());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(480, 240));
        guiPanel pane = getDialogPane();
        pane.setLayout(new BorderLayout(0, 6));
        if (!msg.isEmpty())
            pane.add(new JLabel(msg), BorderLayout.NORTH);
        pane.add(scroll, BorderLayout.CENTER);
        setResizable(true);
    }

    public static <T extends Warning> WarningDlg<T> create(Component parent, String title, String msg, Collection<T> warnings) {
        return new WarningDlg<>(parent, title, msg, warnings);
    }
}
