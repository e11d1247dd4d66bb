/*
 * Copies the current selection to the system clipboard and keeps the action's enabled state in
 * step with the selection. getPasteMap turns the selection into an ordered map from each object to
 * the class name of its top-level composite under MerlinData, expanding a selected top-level
 * composite into its children. canCopy checks that at least one entry is supported by Paste. run,
 * under a read lock, wraps the map with the current file-format version number and puts it on the
 * clipboard.
 */
package merlin.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;

public class Copy extends AMerlinOp implements IEventObserver {

    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Copy16.gif");

    /**
     * UI_HOOK builds a Copy during class initialisation, and the constructor reads
     * MerlinApp.getApp().getData(), so the app and its data must exist before this class is first
     * used.
     */
    public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy...,C,Copy selected objects"), ICON);

    /**
     * Registers for every selection-change reason and calls update(null) so the enabled state is
     * right before the first event arrives.
     */
    public Copy() {
        SelectionObserver.add(this, Object.class); // all reasons
        update(null);
    }

    // allow partial copies and warn the user if objects must be omitted
    public static boolean canCopy(MerlinData md) {
        // Each unsupported entry adds a warning, and canCopy becomes true once any entry is
        // supported. The warnings are shown only when no entry is supported, so a partial copy
        // goes ahead without displaying them.
        List<Warning> warnings = new ArrayList<>();

        Map<IDomainObject, String> objMap = getPasteMap(md);

        boolean canCopy = false;

        for (Map.Entry<IDomainObject, String> entry : objMap.entrySet()) {
            if (Paste.isUnsupported(entry.getKey(), entry.getValue())) {
                warnings.add(CopyPasteUtil.getPasteSupportWarning(entry.getKey(), true));
                continue;
            }
            canCopy = true;
        }

        if (!canCopy) {
            MerlinApp app = MerlinApp.getApp();
            Paste.showWarnings(app, warnings);
        }

        return canCopy;
    }


    /**
     * The LinkedHashMap keeps selection order. Each value is the class name of path[1], the
     * composite directly under md on the object's hierarchy path, which paste handlers use for
     * dispatch.
     */
    public static Map<IDomainObject, String> getPasteMap(MerlinData md) {
        Map<IDomainObject, String> objMap = new LinkedHashMap<>();

        Collection<IDomainObject> rawObjs = md.selection.get(IDomainObject.class, Predicates.alwaysTrue());

        for (IDomainObject obj : rawObjs) {
            Object[] pathToObj = md.hierarchy.getPath(obj);

            // Objects whose path does not start at md are logged to stderr and left out of the
            // map.
            if (pathToObj[0] != md) {
                System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n", obj.getClass().getName(), obj.toString());
                continue;
            }

            assert pathToObj.length > 1 && pathToObj[0] == md;

            String mdRootClassName = "";

            if (pathToObj.length > 1) {
                mdRootClassName = pathToObj[1].getClass().getName();
                objMap.put(obj, mdRootClassName);
                // if we encounter a root folder, we add all of its contents instead of the root folder itself
            }

            // a selected root folder is replaced by all of its children
            if (pathToObj.length == 2) {
                // A path of length 2 means the object is itself a top-level composite. For
                // example, selecting such a folder with children A and B yields entries A and B,
                // each mapped to the folder's class name, and no entry for the folder.
                objMap.remove(obj); // remove parent we added as it was root of tree node
                Composite<ICompElement> mdRoot = (Composite<ICompElement>) pathToObj[1];
                for (IDomainObject childObj : mdRoot.getChildren()) {
                    objMap.put(childObj, mdRootClassName);
                }
            }
        }

        return objMap;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = toolkit.getSystemClipboard();

        // The read lock covers canCopy and the second getPasteMap call, so both see the same data;
        // endRead sits in finally so the lock is released even if clipboard access throws.
        md.beginRead();
        try {
            // only copy to clipboard if something can be pasted (will warn on failure)
            if (canCopy(md)) {
                Map<IDomainObject, String> objMap = getPasteMap(md);
                // The map written is the full getPasteMap result, including entries canCopy
                // flagged as unsupported, stored together with the current version number.
                PthCopyDataContainer data = new PthCopyDataContainer(MerlinIO.Version.curr().num, objMap);
                ObjectSelection contents = new ObjectSelection(data, data.toString(), PthCopyDataContainer.DATAFLAVOR_BINARY);
                // A null owner means no lost-ownership callback is registered.
                clipboard.setContents(contents, null);
            }
        } finally {
            md.endRead();
        }
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        // Enabled whenever at least one domain object is selected; supportedness is only checked
        // in run.
        setEnabled(!md.selection.isEmpty(IDomainObject.class));
    }
}
