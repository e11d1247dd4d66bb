/*
 * Pastes the system clipboard's objects into the model as one undoable write. run reads the copied
 * map from the clipboard, which maps each object to the class name of its model root, and clones
 * every object. handler() then picks a PasteHandler for each clone, and that handler computes
 * paste hints and applies the paste against the current selection. Pasted objects and warnings
 * come back through callbacks. The pasted objects become the selection, and the warnings are shown
 * together by showWarnings once the write has ended.
 */
package merlin.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** Pastes copies of the objects Copy put on the clipboard, through the handlers of their model roots. */
public class Paste extends AMerlinOp {
    /**
     * Tried in order: the first handler whose isHandlerFor accepts the object wins, and index 0
     * also serves geometry roots.
     */
    private static final PasteHandler[] HANDLERS = { new DefaultPasteHandler(), new BehaviorPasteHandler() };

    public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste,V,Paste copied objects"),
            UIHook.loadIcon("thunderheadeng/gui/graphics/Paste16.gif"));

    /** True if objects of the root (named by its class) cannot be pasted. */
    public static boolean isUnsupported(IDomainObject obj, String mdRootField) {
        return handler(obj, mdRootField) == null;
    }

    /** The handler of the root's objects (geometry goes in as the default handler pastes); null if there is none. */
    private static PasteHandler handler(IDomainObject obj, String mdRootField) {
        for (PasteHandler h : HANDLERS)
            if (h.isHandlerFor(obj, mdRootField))
                return h;
        // Geometry roots fall back to the default handler even when no handler claims them, so
        // isUnsupported is false for them.
        return CopyPasteUtil.isGeomRoot(mdRootField) ? HANDLERS[0] : null;
    }

    /** Shows the warnings in one message (on stderr without an editor window). */
    public static void showWarnings(MerlinApp app, List<Warning> warnings) {
        if (warnings.isEmpty())
            return;
        StringBuilder sb = new StringBuilder();
        for (Warning w : warnings)
            sb.append(w.title).append(' ').append(w.message).append('\n');
        // With no app or no main frame, the warnings are printed to stderr instead of shown in a
        // dialog.
        if (app == null || app.getMainFrame() == null)
            System.err.print(sb);
        else
            JOptionPane.showMessageDialog(app.getActiveFrame(), sb.toString(), Intl.intl("Copy/Paste Warnings"), JOptionPane.WARNING_MESSAGE);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Map<IDomainObject, String> copied;
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            // An empty clipboard or content of another flavor makes paste return without changing
            // the model.
            if (t == null || !t.isDataFlavorSupported(PthCopyDataContainer.DATAFLAVOR_BINARY))
                return;
            copied = ((PthCopyDataContainer) t.getTransferData(PthCopyDataContainer.DATAFLAVOR_BINARY)).objMap;
        } catch (UnsupportedFlavorException | IOException e) {
            // Read errors are wrapped in an unchecked exception and propagate out of run.
            throw new IllegalStateException(e);
        }
        // the objects pasted are copies: the copied ones may still be in the model, and may be pasted again
        Map<IDomainObject, String> pasteMap = new LinkedHashMap<>();
        for (Map.Entry<IDomainObject, String> e : copied.entrySet())
            pasteMap.put((IDomainObject) ((IMerlinObj) e.getKey()).clone(), e.getValue());

        List<Warning> warnings = new ArrayList<>();
        List<IDomainObject> pasted = new ArrayList<>();
        // beginWrite comes before Undo.begin, and the finally ends them in reverse order, so a
        // failing handler still closes the undo step and releases the write.
        md.beginWrite();
        Undo.begin(Intl.intl("Paste"));
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Collection<Composite<ICompElement>> comps = (Collection) md.selection.get(Composite.class, c -> true);
            Collection<IMerlinObj> leaves = md.selection.get(IMerlinObj.class, o -> !(o instanceof Composite));
            for (Map.Entry<IDomainObject, String> entry : pasteMap.entrySet()) {
                IDomainObject obj = entry.getKey();
                PasteHandler handler = handler(obj, entry.getValue());
                if (handler == null) {
                    // An object with no handler is skipped with a warning, and the rest of the
                    // paste goes on.
                    warnings.add(CopyPasteUtil.getPasteSupportWarning(obj, false));
                    continue;
                }
                // Geometry roots take their hints from CopyPasteUtil even when a handler claims
                // them; all other roots ask their handler.
                PasteHints hints = CopyPasteUtil.isGeomRoot(entry.getValue()) ? CopyPasteUtil.getGeomPasteHints(md, pasteMap, obj)
                        : handler.getPasteHints(md, pasteMap, obj);
                handler.pasteApply(md, app, pasteMap, entry, hints, comps, leaves, pasted::add, warnings::add);
            }
            // After the loop, the pasted copies replace the previous selection.
            md.selection.selectAll(pasted);
        } finally {
            Undo.end(md);
            md.endWrite();
        }
        // Warnings are shown only after endWrite, outside the write.
        showWarnings(app, warnings);
    }
}
