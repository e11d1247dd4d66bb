/*
 * Drives the editor's Behavior, Queue and Model menus on the opened example model and checks the
 * data each command leaves behind. Dialogs are answered by answerDialogs, which starts a thread
 * that waits for each dialog, fills it and presses a button, so it is called before the menu item
 * that opens them. Clicks are given as world points, which TestEditor turns into mouse events on
 * the 3D view. Most tests end with Edit > Undo to check that the command was recorded as one
 * undoable step.
 */
package merlin;

import static merlin.TestEditor.answerDialogs;
import static merlin.TestEditor.click;
import static merlin.TestEditor.menu;
import static merlin.TestEditor.open;
import static merlin.TestEditor.press;
import static merlin.TestEditor.select;
import static merlin.TestEditor.type;
import static merlin.TestEditor.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.material.Material;
import merlin.mv.gui.behaviors.ANewBehaviorActionPnl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import thunderheadeng.gui.guiUnitDoubleField;

/** The Behavior and Queue menus and the Model menu's dialogs, on examples/two_rooms.pth (roomB: x 10..20, y 0..10). */
@Timeout(60)
class MerlinCommandsTest {

    @Test
    void gotoRoomsGoesIntoTheSelectedBehaviorBeforeItsExit() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        Behavior toExit = md.behaviors.flatten(Behavior.class).stream().filter(b -> b.getName().equals("To exit0")).findFirst().orElseThrow();
        select(toExit);
        // While Goto Rooms is active, left clicks in the view choose rooms and a right click ends
        // the choosing.
        menu("Behavior", "Goto Rooms");
        click(new Point3d(15, 5, 0), MouseEvent.BUTTON1); // picks roomB
        click(new Point3d(15, 5, 0), MouseEvent.BUTTON3); // creates the action
        // The new GotoRooms goes in at index 0, ahead of the behavior's existing GotoExits, giving
        // two members.
        assertEquals(2, toExit.getMembers().size());
        GotoRooms gotoRoom = (GotoRooms) toExit.getMembers().get(0);
        // The action's name is "Goto " followed by the chosen room's name.
        assertEquals(Set.of("roomB"), Set.of(gotoRoom.getName().replace("Goto ", "")));
        assertTrue(toExit.getMembers().get(1) instanceof GotoExits);
        // One undo removes only the inserted action, leaving the GotoExits.
        menu("Edit", "Undo");
        assertEquals(1, toExit.getMembers().size());
    }

    @Test
    void changeBehaviorOffersTheBehaviorsOfTheModelOpenedLast() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        // The answer is queued first because answerDialogs waits for the dialog on its own thread,
        // and the menu click that shows it comes next.
        answerDialogs(type("Wait Here", "OK"));
        menu("Model", "New Behavior...");
        List<Behavior> all = md.behaviors.flatten(Behavior.class);
        Behavior toExit = all.stream().filter(b -> b.getName().equals("To exit0")).findFirst().orElseThrow();
        select(toExit);
        // In the action panel every spinner is set to 0 except the last, so only the behavior
        // listed last can be a target.
        answerDialogs(new TestEditor.Answer(ANewBehaviorActionPnl.CREATE, d -> {
            List<JSpinner> spinners = TestEditor.all(d, JSpinner.class);
            spinners.forEach(sp -> sp.setValue(0));
            spinners.get(spinners.size() - 1).setValue(100); // the last behavior offered
        }));
        menu("Behavior", "Change Behavior");
        // The last behavior in the model's list is the only target, and that is where New Behavior
        // appended "Wait Here".
        assertEquals(Set.of(all.get(all.size() - 1)), ((ChangeBehavior) toExit.getMembers().get(0)).getAllTargetBehaviors());
    }

    @Test
    void aNewQueueGetsTheServicePointClicked() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        // Accepts the New Queue dialog with the values it shows.
        answerDialogs(press("OK"));
        menu("Model", "New Queue...");
        QueueObject queue = md.queues.flatten(QueueObject.class).get(0);
        select(queue);
        menu("Queue", "Add Service Point");
        // The click at (5, 5) lies inside roomA and places the service point there.
        click(new Point3d(5, 5, 0), MouseEvent.BUTTON1);
        QueueService service = (QueueService) queue.getMembers().get(0);
        // The service point's lower bound must lie within 1 m of the click; the message shows the
        // actual point on failure.
        assertTrue(new Point3d(5, 5, 0).distance(service.getBounds().getMin()) < 1, service.getBounds().getMin().toString());
        menu("Edit", "Undo");
        assertTrue(queue.getMembers().isEmpty());
    }

    @Test
    void aNewBehaviorIsBasedOnNothingAndNamedAsTyped() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        // n is the count before; the new behavior is expected at index n, the end of the list.
        int n = md.behaviors.flatten(Behavior.class).size();
        answerDialogs(type("Wait Here", "OK"));
        menu("Model", "New Behavior...");
        List<Behavior> all = md.behaviors.flatten(Behavior.class);
        assertEquals(n + 1, all.size());
        assertEquals("Wait Here", all.get(n).getName());
        // A behavior made this way starts with no actions.
        assertTrue(all.get(n).getMembers().isEmpty());
        menu("Edit", "Undo");
        assertEquals(n, md.behaviors.flatten(Behavior.class).size());
    }

    @Test
    void aProfileEditedInTheProfilesDialogIsCommittedOnOk() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        OccProfile first = md.profiles.flatten(OccProfile.class).get(0);
        // type writes into the dialog's first editable text field, which the assertion below
        // expects to be the first profile's description.
        answerDialogs(type("edited in the dialog", "OK"));
        menu("Model", "Profiles...");
        assertEquals("edited in the dialog", first.getProperty(OccProfile.PROP_DESC));
    }

    @Test
    void aSpeedChangedAloneInTheProfilesDialogIsCommittedOnOk() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        OccProfile first = md.profiles.flatten(OccProfile.class).get(0);
        // Changes only the field that shows 1.19 m/s, so OK must commit a speed edit even when
        // nothing else in the dialog changed.
        answerDialogs(new TestEditor.Answer("OK", d -> TestEditor.all(d, guiUnitDoubleField.class).stream()
                .filter(f -> f.getText().equals("1.19 m/s")).findFirst().orElseThrow().setText("0.6 m/s")));
        menu("Model", "Profiles...");
        // The maximum speed's average, read without its unit, must now be 0.6.
        assertEquals(0.6, first.getProperty(OccProfile.PROP_MAXVEL).getAvg().getValueNoUnit(), 1e-9);
    }

    @Test
    void aMaterialMadeInTheMaterialsDialogIsSetOnTheSelectedRoom() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        // Three dialogs in order: New... in the Materials dialog, the name dialog typed "Brick",
        // then Close on the Materials dialog.
        answerDialogs(press("New..."), type("Brick", "OK"), press("Close"));
        menu("Model", "Materials...");
        Material brick = md.materials.flatten(Material.class).get(0);
        assertEquals("Brick", brick.getName());

        EgressRoom roomA = md.floors.flatten(EgressRoom.class).get(0);
        select(roomA);
        // In the Material dialog, selecting Brick in its first list and closing must set Brick on
        // the selected room.
        answerDialogs(new TestEditor.Answer("Close", d -> TestEditor.all(d, JList.class).get(0).setSelectedValue(brick, false)));
        menu("Model", "Material...");
        // The room's MATERIAL property is an array whose first element is the chosen material.
        assertSame(brick, ((Object[]) roomA.getProperty(MerlinData.MATERIAL))[0]);
    }

    @Test
    void aMaterialMadeWithTheMaterialsFolderExpandedShowsInTheTree() throws Exception {
        Merlin app = open("examples/two_rooms.pth");
        MerlinData md = app.getData();
        JTree tree = app.getTree();
        // Expands the materials folder before the new material exists, so the tree must add the
        // new node to a folder that is already open.
        ui(() -> {
            tree.expandPath(new TreePath(new Object[] { md, md.materials }));
            return null;
        });
        answerDialogs(press("New..."), type("Stone", "OK"), press("Close"));
        menu("Model", "Materials...");
        Material stone = md.materials.flatten(Material.class).stream().filter(m -> m.getName().equals("Stone")).findFirst().orElseThrow();
        // getRowForPath gives a row of 0 or more only for a node the tree shows, so the new
        // material must appear inside the expanded folder.
        assertTrue(ui(() -> tree.getRowForPath(((merlin.treeview.Model) tree.getModel()).getPath(stone)) >= 0));
    }
}
