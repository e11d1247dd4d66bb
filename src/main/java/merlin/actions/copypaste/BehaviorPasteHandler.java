/*
 * Pastes objects copied from the behavior tree: entries whose recorded root class name is
 * BehaviorRoot's are claimed here and get empty hints. pasteApply picks a target through
 * CopyPasteUtil (the default root, or the deepest compatible composite among the selections inside
 * it) and stops with a warning when none fits. It then renames the object against the target's
 * named members, inserts it as an undoable edit and reports it to the pasted-objects consumer.
 */
package merlin.actions.copypaste;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class BehaviorPasteHandler implements PasteHandler {
    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
        // Dispatch depends only on the recorded root class name; obj is not inspected.
        return BehaviorRoot.class.getName().equals(mdRootField);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
        return new PasteHints();
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap,
            Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
            Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
            Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
        IDomainObject pasteObj = pasteEntry.getKey();
        Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
        Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot,
                selectedComposites, selectedLeaves);
        if (!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) {
            return;
        }

        // update behavior name
        Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
        // Renaming runs before insertion, so the object is compared only against the members it
        // will join.
        CopyPasteUtil.renamePasteObj(nameSibs, pasteObj);

        // Actions are placed with an undoable InsertOp. For example, with 3 members a normal
        // action goes to index 2, ahead of the current last member, while a mustBeLast action goes
        // to index 3, the end.
        if (pasteEntry.getKey() instanceof IBehaviorAction) {
            // insert behavior action before the last member, unless the action must itself be last
            int ix = ((IBehaviorAction) pasteEntry.getKey()).mustBeLast() ?
                    insertRoot.getMembers().size() :
                    insertRoot.getMembers().size() - 1;
            Undo.InsertOp op = new Undo.InsertOp(insertRoot, Arrays.asList(pasteEntry.getKey()), ix);
            Undo.insertEntry(md, op.perform(md.selection));
        } else {
            // Any other object is appended with an undoable AddOp.
            CopyPasteUtil.pasteInto(md, insertRoot, pasteEntry.getKey());
        }

        // Reported only on success; the early return above leaves the consumer untouched.
        allPastedObjs.accept(pasteObj);
    }
}
