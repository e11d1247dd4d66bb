package merlin.actions.copypaste;

import java.util.List;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** Pasting copied objects: the handlers for the model roots. */
public class Paste {
    private static final PasteHandler[] HANDLERS = { new DefaultPasteHandler(), new BehaviorPasteHandler() };

    /** True if objects of the root (named by its class) cannot be pasted. */
    public static boolean isUnsupported(IDomainObject obj, String mdRootField) {
        if (CopyPasteUtil.isGeomRoot(mdRootField))
            return false;
        for (PasteHandler h : HANDLERS)
            if (h.isHandlerFor(obj, mdRootField))
                return false;
        return true;
    }

    /** Shows the warnings in one message (on stderr without an editor window). */
    public static void showWarnings(MerlinApp app, List<Warning> warnings) {
        if (warnings.isEmpty())
            return;
        StringBuilder sb = new StringBuilder();
        for (Warning w : warnings)
            sb.append(w.title).append(' ').append(w.message).append('\n');
        if (app == null)
            System.err.print(sb);
        else
            JOptionPane.showMessageDialog(app.getActiveFrame(), sb.toString(), Intl.intl("Copy/Paste Warnings"), JOptionPane.WARNING_MESSAGE);
    }
}
