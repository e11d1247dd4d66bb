/*
 * Defines what Paste asks of each clipboard object. isHandlerFor chooses a handler by the object
 * and its root class name. getPasteHints computes hints from the model and the whole paste map.
 * pasteApply inserts one entry and reports each pasted object and warning through the two
 * consumers.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/** Pastes the copied objects of some model roots (named by their class) into a model. */
public interface PasteHandler {
    boolean isHandlerFor(IDomainObject obj, String mdRootField);

    PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj);

    /**
     * Paste calls this inside its write and undo step, and the selection collections are taken
     * before the first entry is pasted.
     */
    void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry,
            PasteHints hints, Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
            Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings);
}
