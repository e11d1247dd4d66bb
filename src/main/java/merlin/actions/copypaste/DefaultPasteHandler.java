/*
 * Pastes objects from the eleven non-geometry top-level roots listed in isHandlerFor, which are
 * claimed by their recorded root class name. It returns default hints, so no overlap check runs.
 * pasteApply picks the target through CopyPasteUtil and stops with a warning when none fits. It
 * then renames the object against the target's named members and pastes it through
 * pasteIntoAndTransform, which performs the add and the transform as one undo step under the write
 * lock.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.camera.CameraList;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.MaterialDB;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class DefaultPasteHandler implements PasteHandler {
    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
        // Matching is by the recorded root class name only; obj is not inspected.
        return CameraList.class.getName().equals(mdRootField) ||
                OccProfileComp.class.getName().equals(mdRootField) ||
                AttractorComp.class.getName().equals(mdRootField) ||
                VehicleShapeComp.class.getName().equals(mdRootField) ||
                OccGroupTypeObj.OccGroupTypeComp.class.getName().equals(mdRootField) ||
                AssistedEvacTeamComp.class.getName().equals(mdRootField) ||
                MeasurementRegions.class.getName().equals(mdRootField) ||
                QueueObjectComp.class.getName().equals(mdRootField) ||
                OccTargetComp.class.getName().equals(mdRootField) ||
                MaterialDB.class.getName().equals(mdRootField) ||
                EgressBlockageComp.class.getName().equals(mdRootField);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
        // Default hints are returned, and whatever transform they carry is what
        // pasteIntoAndTransform applies later.
        return new PasteHints();
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
            Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
            Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
        IDomainObject pasteObj = pasteEntry.getKey();
        Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
        Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
        if (!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) {
            return;
        }

        Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
        // pasteIntoAndTransform is called with shouldRename true, so the name is checked again
        // against insertRoot's named members inside its write lock.
        CopyPasteUtil.renamePasteObj(nameSibs, pasteObj);
        CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, true);

        // pasteIntoAndTransform has already passed pasteObj to allPastedObjs, so the consumer
        // receives it a second time here and must accept repeats.
        allPastedObjs.accept(pasteObj);
    }
}
