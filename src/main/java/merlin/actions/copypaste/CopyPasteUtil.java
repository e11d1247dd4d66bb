/*
 * Shared helpers for paste handlers: finding the root and target composite for a pasted object,
 * checking which composites may hold it, giving it a unique name, probing for overlapping
 * geometry, inserting it as undoable edits and building user warnings. A handler typically calls
 * getDefaultRoot and then getBestPasteTarget, which keeps only candidates inside that root and
 * picks the deepest composite that compositeCanContain accepts. validInsertRoot turns a null
 * target into a warning. renamePasteObj is meant to run before the object is added, so it is
 * compared only with its future siblings. Geometry handlers use getGeomPasteHints to decide
 * whether to prompt for an offset, and pasteIntoAndTransform to paste and move the object in one
 * undo step under the write lock.
 */
package merlin.actions.copypaste;

import inferno.data2.ElevatorLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Warning;

public class CopyPasteUtil {

    /**
     * The three geometry roots are recognised by class name; getGeomRoot maps each of them to its
     * MerlinData field.
     */
    public static boolean isGeomRoot(String mdRootClassName) {
        return GeomComposite.class.getName().equals(mdRootClassName) ||
               FloorComposite.class.getName().equals(mdRootClassName) ||
               ElevatorRoot.class.getName().equals(mdRootClassName);
    }

    public static Composite<ICompElement> getGeomRoot(MerlinData md, String mdRootClassName) {
        Composite<? extends ICompElement> root;
        if (GeomComposite.class.getName().equals(mdRootClassName)) {
            root = md.sceneGeom;
        } else if (FloorComposite.class.getName().equals(mdRootClassName)) {
            root = md.floors;
        } else if (ElevatorRoot.class.getName().equals(mdRootClassName)) {
            root = md.elevators;
        } else {
            // Any other name throws, so callers check isGeomRoot first, as getDefaultRoot does.
            throw new IllegalArgumentException("No root for " + mdRootClassName);
        }
        return (Composite<ICompElement>) root;
    }

    // TODO: re-evaluate handlers that return null and generate a warning instead
    public static Composite<ICompElement>  getDefaultRoot(MerlinData md, Map.Entry<IDomainObject, String> pasteEntry) {
        IDomainObject pasteObj = pasteEntry.getKey();
        String mdRootClassName = pasteEntry.getValue();

        // Geometry roots come from fixed fields; every other object gets its root from the entry
        // point EntryPointFactory returns for it, and getRootString allows that root to be null.
        if (isGeomRoot(mdRootClassName)) {
            return getGeomRoot(md, mdRootClassName);

        } else {
            EntryPoint ep  = EntryPointFactory.get(pasteObj);
            return ep.getRootComposite(md, pasteObj);

        }
    }

    /**
     * Recovers the class name of the top-level composite, the element right after md on the path,
     * that holds the object's entry-point root. This is the same kind of value getPasteMap
     * records. Returns "" when there is no root or its path does not start at md.
     */
    public static String getRootString(MerlinData md, IDomainObject pasteObj) {
        String mdRootClassName = "";
        EntryPoint ep  = EntryPointFactory.get(pasteObj);
        Composite root = ep.getRootComposite(md, pasteObj);
        if (root != null) {
            Object[] rootPath = md.hierarchy.getPath(root);
            if(rootPath.length > 1 && rootPath[0] == md) {
                mdRootClassName = rootPath[1].getClass().getName();
            }
        }
        return mdRootClassName;
    }

    public static void pasteInto(MerlinData md, Composite dest, IDomainObject pasteObj) {
        // perform applies the add and updates the selection, and the entry it returns is recorded
        // so the paste can be undone.
        Undo.UndoOp op = new Undo.AddOp(dest, Arrays.asList(pasteObj));
        Undo.insertEntry(md, op.perform(md.selection));
    }

    /**
     * Rules are checked in order and the first one that fails returns false; anything passing
     * every rule is accepted.
     */
    public static boolean compositeCanContain(Composite comp, IDomainObject obj) {

        // nothing can be pasted into occupant groups
        if(OccGroupObj.class.isAssignableFrom(comp.getClass())) {
            return false;
        }

        // elevator groups can only be added to the elevator root
        if(ElevatorGroup.class.isAssignableFrom(obj.getClass()) &&
                !ElevatorRoot.class.isAssignableFrom(comp.getClass())) {
            return false;
        }
        // elevator groups can only accept elevators
        if(ElevatorGroup.class.isAssignableFrom(comp.getClass()) &&
                !Elevator.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        // TODO: extract this exclusive composite-object association
        // TODO: this should be defined on Composite/ICompElement leaves themselves
        Map<Class, Class> exclusiveParentChildMap = new HashMap<>();
        // Each pair binds in both directions: a parent of the key type accepts only children of
        // the value type, and a child of the value type fits only in a parent of the key type. For
        // example, an IBehaviorAction aimed at a folder that is not a Behavior fails the second
        // test, and any non-action aimed at a Behavior fails the first. Because any failure
        // returns false, HashMap iteration order does not change the result.
        exclusiveParentChildMap.put(Behavior.class, IBehaviorAction.class);
        exclusiveParentChildMap.put(Elevator.class, ElevatorLevel.class);
        exclusiveParentChildMap.put(QueueObjectComp.class, QueueObject.class);
        exclusiveParentChildMap.put(QueuePath.class, QueuePathNode.class);

        for(Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet()) {
            Class parentClass = entry.getKey();
            Class childClass = entry.getValue();
            if(parentClass.isAssignableFrom(comp.getClass()) && !childClass.isAssignableFrom(obj.getClass()))
                return false;
            if(childClass.isAssignableFrom(obj.getClass()) && !parentClass.isAssignableFrom(comp.getClass()))
                return false;
        }

        return true;
    }

    /**
     * Paths run from md downward, so the last accepting composite is the deepest one; the result
     * is null when none accepts.
     */
    private static Composite getDeepestComposite(IDomainObject pasteObj, Object[] path) {
        Composite deepest = null;
        // filter to most specific composites that can contain paste object
        for (Object obj : path) {
            if(obj instanceof Composite && compositeCanContain((Composite)obj, pasteObj)) {
                deepest = (Composite) obj;
            }
        }
        return deepest;
    }

    // this method finds the most specific composite that falls into the currently selected hierarchy
    // of the default root. Returns null if no compatible composite is found.
    public static Composite getBestPasteTarget(MerlinData md, IDomainObject pasteObj, Composite defaultRoot,
                                               Collection<Composite<ICompElement>> selectedComposites,
                                               Collection<IMerlinObj> selectedLeaves) {
        // The HashSet merges duplicates among the default root and the selections. Selected leaves
        // are included so that a selected leaf steers the paste to its nearest accepting ancestor.
        Set<Object> potentialTargets = new HashSet<>();
        potentialTargets.add(defaultRoot);
        potentialTargets.addAll(selectedComposites);
        potentialTargets.addAll(selectedLeaves);

        // select most specific composite that can hold pasted object
        Map<Composite, Object[]> compatTargets = new HashMap<>();
        for (Object obj : potentialTargets) {
            // Only candidates whose path has defaultRoot directly under md count, which includes
            // defaultRoot itself when it sits at that level. Selections in other trees are
            // ignored.
            Object[] path = md.hierarchy.getPath(obj);
            // filter composites to pastable, closest to defaultRoot
            if (path != null && path.length > 1 && path[1] == defaultRoot) {
                // TODO: should probably consider cleaning up selection to remove children w/ selected parent first
                Composite deepestComp = getDeepestComposite(pasteObj, path);
                if (deepestComp != null) {
                    compatTargets.put(deepestComp, md.hierarchy.getPath(deepestComp));
                }
            }
        }

        // sort such that longer paths (relative to md) get precedence
        List<Composite> sortedTargets = new ArrayList<>(compatTargets.keySet());
        // Sorted by descending path length. For example, defaultRoot at [md, R] loses to an
        // accepting composite C at [md, R, C]. Targets with equal path lengths keep whatever order
        // the HashMap gave them.
        Collections.sort(sortedTargets, (a, b) -> {
            Object[] pathToA = compatTargets.get(a);
            Object[] pathToB = compatTargets.get(b);

            return Integer.compare(pathToB.length, pathToA.length);
        });

        // Null when no candidate yields an accepting composite; validInsertRoot reports that case.
        return compatTargets.isEmpty() ? null : sortedTargets.get(0);
    }

    // gives the pasted object a name not used by its future siblings
    public static void renamePasteObj(Collection<INamed> siblingsToBe, IDomainObject pasteObj) {
        // Objects that are not INamed are left unchanged. Only the sibling names are compared; the
        // object's own current name is not in the set.
        if (pasteObj instanceof INamed) {
            Collection<String> inUseNames = new HashSet<>();
            for (INamed siblingToBe : siblingsToBe) {
                inUseNames.add(siblingToBe.getName());
            }
            String srcName = ((INamed) pasteObj).getName();
            String dstName = srcName;

            if (inUseNames.contains(dstName)) {
                dstName = String.format("%s - Copy", srcName);
            }

            // Numbering starts at 2, giving "X - Copy", then "X - Copy (2)", "X - Copy (3)" and so
            // on. For example, with siblings "Door" and "Door - Copy", pasting "Door" yields "Door
            // - Copy (2)".
            int n = 2;
            while (inUseNames.contains(dstName)) {
                dstName = String.format("%s - Copy (%d)", srcName, n);
                ++n;
            }

            ((INamed) pasteObj).setName(dstName);
        }
    }

    public static PasteHints getGeomPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
        final PasteHints hints = new PasteHints();

        // The test box is the union of the pasted object's geometry bounds, with a tolerance of
        // 1e-6 passed to AABoxTest.
        ITest<AABox> test = (ITest) new AABoxTest(getBounds(pasteObj), 1e-6);
        // find existing egress geometry overlapping the bounds of the pasted object
        List<IEgressComp> hitComps = new ArrayList<>();

        // Only IEgressComp hits are collected; other displayable geometry found by the locator is
        // ignored.
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc src, Containment containment) {
                if (src instanceof IEgressComp) {
                    hitComps.add((IEgressComp) src);
                }
            }
        };

        md.geomLocation.getLocator().find(test, result, 3);
        // The handler should prompt for an offset when at least one existing egress component
        // overlaps the pasted bounds.
        hints.geomTransformShouldPrompt = !hitComps.isEmpty();
        return hints;
    }

    /**
     * Unions the bounds of every IMerlinGeomSrc element under obj into a fresh AABox.
     */
    private static AABox getBounds(IDomainObject<MerlinData> obj) {
        Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc elem : elems) {
            bounds.add(elem.getBounds());
        }
        return bounds;
    }

    public static<T> Collection<T> flattenToType(IDomainObject<MerlinData> obj, Class<T> type) {
        // A Composite yields its flattened members of the type; a matching leaf yields a
        // one-element list; anything else yields an empty list, with an assertion failure when
        // assertions are enabled.
        if (obj instanceof Composite) {
            return ((Composite) obj).flatten(type);
        } else if (obj != null && type.isAssignableFrom(obj.getClass())) {
            return Arrays.asList((T)obj);
        }
        assert false : "Unknown geom element: " + obj.getClass();
        return Collections.emptyList();
    }

    /**
     * Pastes the object into the insert root and applies the geometry transform from the hints
     * to all pasted non-composite objects, as a single undoable edit.
     * @param md
     * @param app
     * @param pasteObj
     * @param hints
     * @param pastedObjs
     * @param insertRoot
     * @param shouldRename
     */
    public static void pasteIntoAndTransform(MerlinData md, MerlinApp app, IDomainObject pasteObj, PasteHints hints, Consumer<? super IDomainObject> pastedObjs,
            Composite<ICompElement> insertRoot, boolean shouldRename) {
        // by default, transform all pasted objects
        Collection<IMerlinObj> merlinObjs = flattenToType(pasteObj, IMerlinObj.class);

        // The objects to transform are collected before the write lock is taken. endWrite sits in
        // finally so the lock is released even if renaming, pasting or transforming throws.
        md.beginWrite();
        try {
            Undo.begin(Intl.intl("Set Offset"));

            // update object name
            if(shouldRename) {
                Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
                renamePasteObj(nameSibs, pasteObj);
            }

            // Paste pasted object
            pasteInto(md, insertRoot, pasteObj);

            // Apply transformation
            List<EgressRoom> toClean = new ArrayList<>();
            // Only non-composite objects are moved by hints.geomTransform. Rooms reported through
            // the callback are gathered and cleaned up together once the transform has run.
            TransformAction.transform(app, md, (room) -> {
                toClean.add(room);
            }, merlinObjs.stream().filter(o -> !(o instanceof Composite)).collect(Collectors.toList()), 0, hints.geomTransform);
            EgressRoom.cleanup(md, toClean);

            Undo.end(md);

        } finally {
            md.endWrite();
        }

        // post select change
        pastedObjs.accept(pasteObj);
    }

    /**
     * Returns whether insertRoot is usable; on null it also passes a warning naming the object to
     * the consumer.
     */
    public static boolean validInsertRoot(Class caller, IDomainObject pasteObj, Composite<ICompElement> insertRoot, Consumer<? super Warning> warnings) {
        if (insertRoot == null) {
            warnings.accept(getInsertRootWarning(caller, pasteObj));
        }
        return insertRoot != null;
    }

    public static Warning getInsertRootWarning(Class caller, IDomainObject obj) {
        // The cast requires obj to be INamed; the label has the form "name:SimpleClassName". The
        // caller's class name is logged to stderr as well.
        String name = String.format("%s:%s", ((INamed) obj).getName(), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n", caller.getName(), obj);
        return new Warning(Intl.intl("Unable to determine valid insert location."), Intl.intl(String.format("%s object was not pasted.",name)));
    }

    public static Warning getPasteSupportWarning(IDomainObject obj, boolean onCopy) {
        // Same INamed precondition and label form. onCopy picks "copied." or "pasted." for the
        // detail text.
        String name = String.format("%s:%s", ((INamed) obj).getName(), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unsupported object skipped: %s%n", Paste.class.getName(), obj);
        return new Warning(
                Intl.intl(String.format("%s is not currently supported for copy/paste.", obj.getClass().getSimpleName())),
                Intl.intl(String.format("%s was not " + (onCopy ? "copied." : "pasted."), name)));
    }

    public static Warning getPasteDependencySupportWarning(IDirectDependent dependent, IDomainObject dependency) {
        // The dependency must be INamed. The warning says that this dependency was removed from
        // the dependent during the paste.
        String name = String.format("%s:%s", ((INamed) dependency).getName(), dependency.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unresolved paste dependency %s%n", Paste.class.getName(), dependency);
        return new Warning(
                Intl.intl(String.format("%s is not currently supported for copy/paste.", dependency.getClass().getSimpleName())),
                Intl.intl(String.format("%s paste dependency: %s was removed.", dependent.getClass().getSimpleName(), name)));
    }
}
