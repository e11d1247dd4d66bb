/*
 * Checks the main window as main builds it. The tree shows the opened model and follows its
 * selection, Edit commands undo and redo model changes, and a Model command adds occupant targets.
 * File > New and Open replace what the 3D view and the tree show. Each test first opens the
 * example model in the single editor that TestEditor starts once for the whole run, and tree work
 * runs on the Swing thread through ui.
 */
package merlin;

import static merlin.TestEditor.answerNextDialog;
import static merlin.TestEditor.menu;
import static merlin.TestEditor.open;
import static merlin.TestEditor.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressRoom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IsectInfo;

/** The editor's window as main builds it, on the example model examples/two_rooms.pth (roomA x 0..10, roomB x 10..20). */
@Timeout(60)
class MerlinTest {
    private static final String MODEL = "examples/two_rooms.pth";

    /**
     * Returns null rather than throwing when no room has the name, which lets tests check that a
     * room is gone.
     */
    private static EgressRoom room(MerlinData md, String name) {
        return md.floors.flatten(EgressRoom.class).stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Asks the tree's own model for the path to obj, so selecting and expanding use the nodes the
     * tree actually shows.
     */
    private static TreePath path(JTree tree, Object obj) {
        return ((merlin.treeview.Model) tree.getModel()).getPath(obj);
    }

    /**
     * Selects through the tree, while TestEditor.select sets the model's selection;
     * theTreeSelectionIsTheModelSelection uses both directions.
     */
    private static void select(Merlin app, Object obj) throws Exception {
        ui(() -> {
            app.getTree().setSelectionPath(path(app.getTree(), obj));
            return null;
        });
    }

    @Test
    void openShowsTheModelInTheTree() throws Exception {
        Merlin app = open(MODEL);
        JTree tree = app.getTree();
        EgressRoom roomA = room(app.getData(), "roomA");
        TreePath p = path(tree, roomA);
        // A row exists only once the parent is expanded, so a row of 0 or more means roomA is
        // visible.
        assertTrue(ui(() -> {
            tree.expandPath(p.getParentPath());
            return tree.getRowForPath(p) >= 0;
        }));
        assertEquals(4, tree.getModel().getChildCount(p.getParentPath().getLastPathComponent())); // two rooms, two doors
    }

    @Test
    void theTreeSelectionIsTheModelSelection() throws Exception {
        Merlin app = open(MODEL);
        MerlinData md = app.getData();
        EgressRoom roomA = room(md, "roomA"), roomB = room(md, "roomB");
        select(app, roomA);
        // Choosing roomA in the tree makes it the whole model selection.
        assertEquals(Set.of(roomA), md.selection.get());
        TestEditor.select(roomB);
        // Setting the model selection also moves the tree's selection to roomB.
        assertSame(roomB, app.getTree().getSelectionPath().getLastPathComponent());
        assertEquals(Set.of(roomB), md.selection.get());
    }

    @Test
    void undoBringsBackWhatDeleteRemovedAndRedoRemovesItAgain() throws Exception {
        Merlin app = open(MODEL);
        MerlinData md = app.getData();
        EgressRoom roomA = room(md, "roomA");
        select(app, roomA);
        menu("Edit", "Delete");
        // room returns null once roomA is deleted.
        assertEquals(null, room(md, "roomA"));
        menu("Edit", "Undo");
        // Undo brings back the same object, not a copy, and selects it again.
        assertSame(roomA, room(md, "roomA"));
        assertTrue(md.selection.isSelected(roomA));
        menu("Edit", "Redo");
        assertEquals(null, room(md, "roomA"));
    }

    @Test
    void aNameEditedInTheTreeIsUndone() throws Exception {
        Merlin app = open(MODEL);
        EgressRoom roomA = room(app.getData(), "roomA");
        ui(() -> {
            // The padded name checks both that the edit is trimmed and that it is recorded for
            // undo.
            app.getTree().getModel().valueForPathChanged(path(app.getTree(), roomA), " Lobby "); // as the tree's editor ends
            return null;
        });
        assertEquals("Lobby", roomA.getName());
        menu("Edit", "Undo");
        assertEquals("roomA", roomA.getName());
    }

    @Test
    void pasteAddsCopiesOfWhatWasCopied() throws Exception {
        Merlin app = open(MODEL);
        MerlinData md = app.getData();
        EgressRoom roomB = room(md, "roomB");
        select(app, roomB);
        menu("Edit", "Copy...");
        // Two pastes of one copy give two distinct new rooms, named with " - Copy" and " - Copy
        // (2)".
        menu("Edit", "Paste");
        menu("Edit", "Paste");
        EgressRoom copy = room(md, "roomB - Copy"), copy2 = room(md, "roomB - Copy (2)");
        assertNotSame(roomB, copy);
        assertNotSame(copy, copy2);
        // Each copy keeps the original's bounds, and the original stays under its own name.
        assertEquals(roomB.getBounds().getMin(), copy.getBounds().getMin());
        assertEquals(roomB.getBounds().getMax(), copy.getBounds().getMax());
        assertSame(roomB, room(md, "roomB"));
        // The most recent paste becomes the selection.
        assertTrue(md.selection.isSelected(copy2));
        menu("Edit", "Undo");
        // One undo takes back only the second paste.
        assertEquals(null, room(md, "roomB - Copy (2)"));
        assertSame(copy, room(md, "roomB - Copy"));
    }

    @Test
    void createOccupantTargetsAddsOneWhereEachSelectedOccupantStands() throws Exception {
        Merlin app = open(MODEL);
        MerlinData md = app.getData();
        List<EgressAgent> occs = md.agents.flatten(EgressAgent.class);
        // The agents folder is selected, and the count check below expects a target for every
        // occupant in it.
        select(app, md.agents);
        // The question the command asks is answered before the menu click opens it.
        answerNextDialog("No"); // keep the occupants
        menu("Model", "Create Occupant Targets...");
        List<OccTarget> targets = md.occTargets.flatten(OccTarget.class);
        assertEquals(occs.size(), targets.size());
        for (int i = 0; i < occs.size(); i++)
            assertEquals(occs.get(i).getLocation().toString(), targets.get(i).get(OccTarget.LOCATION).toString());
        // The occupants are all still there, unchanged and in order.
        assertEquals(occs, md.agents.flatten(EgressAgent.class));
    }

    /** The rooms the 3D view has under (x, y). */
    private static List<Object> picked(Merlin app, double x, double y) {
        // Casts a ray straight down from z = 10 at (x, y) into each scene of the 3D view and keeps
        // the hits that are rooms.
        List<Object> objs = new ArrayList<>();
        for (ModelScene s : app.getModelView().getView().getScenes())
            for (IsectInfo hit : s.pick(new Point3d(x, y, 10), new Vector3d(0, 0, -1)))
                if (hit.obj instanceof EgressRoom)
                    objs.add(hit.obj);
        return objs;
    }

    @Test
    void newAndOpenReplaceWhatTheViewAndTheTreeShow() throws Exception {
        Merlin app = open(MODEL);
        MerlinData md = app.getData();
        EgressRoom oldA = room(md, "roomA");
        // (3, 6) lies inside roomA, so the view picks exactly that room there.
        assertEquals(List.of(oldA), picked(app, 3, 6));
        menu("File", "New");
        // After File > New nothing is picked at that point and the active floor has no children in
        // the tree.
        assertTrue(picked(app, 3, 6).isEmpty());
        assertEquals(0, app.getTree().getModel().getChildCount(md.floors.getActive()));
        // Opening again creates new room objects; the view and the tree show the new ones, and the
        // freshly opened model is not marked modified.
        open(MODEL);
        EgressRoom newA = room(md, "roomA");
        assertNotSame(oldA, newA);
        assertEquals(List.of(newA), picked(app, 3, 6));
        assertEquals(4, app.getTree().getModel().getChildCount(md.floors.getActive()));
        assertFalse(md.modified);
    }
}
