/*
 * Presses each tool bar button and drives its tool with synthetic mouse events on the 3D view, or
 * through its side panel. It then checks the model object the tool made or changed, and that one
 * Edit > Undo takes the change back. Points are world coordinates on the floor that TestEditor
 * maps to rounded screen pixels, so positions are compared within PIXEL rather than exactly. Each
 * test opens the example model first; the polygon room test then clears it with File > New.
 */
package merlin;

import static merlin.TestEditor.click;
import static merlin.TestEditor.drag;
import static merlin.TestEditor.menu;
import static merlin.TestEditor.open;
import static merlin.TestEditor.select;
import static merlin.TestEditor.tool;
import static merlin.TestEditor.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.IMerlinGeomSrc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import thunderheadeng.geometry.AABox;

/**
 * Each tool of the tool bar as the window binds it, on examples/two_rooms.pth (roomA x 0..10, roomB x 10..20, y 0..10)
 * seen from above: clicks in the 3D view land on the model's floor within a pixel (0.04 m).
 */
@Timeout(60)
class MerlinToolBarTest {
    /**
     * These are MouseEvent button numbers, and TestEditor chooses the matching button-down mask
     * from them.
     */
    private static final int LEFT = MouseEvent.BUTTON1, RIGHT = MouseEvent.BUTTON3;
    /**
     * Tolerance in metres for a world point recovered from a rounded screen pixel, a little above
     * the 0.04 m that one pixel spans.
     */
    private static final double PIXEL = 0.05;

    private static Point3d p(double x, double y) {
        return new Point3d(x, y, 0);
    }

    /**
     * Fails when the points are PIXEL apart or more, with both points in the message.
     */
    private static void assertAt(Point3d expected, Point3d actual) {
        assertTrue(expected.distance(actual) < PIXEL, expected + " ~ " + actual);
    }

    /**
     * Compares only the x and y of the two corners; z is not checked.
     */
    private static void assertBounds(IMerlinGeomSrc obj, double x0, double y0, double x1, double y1) {
        AABox b = obj.getBounds();
        assertAt(p(x0, y0), p(b.getMinX(), b.getMinY()));
        assertAt(p(x1, y1), p(b.getMaxX(), b.getMaxY()));
    }

    /**
     * Tests take the newest object to be the last one in a flattened list.
     */
    private static <T> T last(List<T> objs) {
        return objs.get(objs.size() - 1);
    }

    @Test
    void polygonRoomIsDrawnOnTheFloorAndShownInTheTree() throws Exception {
        Merlin app = open("examples/two_rooms.pth");
        MerlinData md = app.getData();
        menu("File", "New");
        // Four left clicks place the corners of an 8 by 6 rectangle, and the right click at the
        // last corner finishes the polygon.
        tool(ToolNames.NEW_POLY_ROOM);
        for (Point3d c : new Point3d[] { p(0, 0), p(8, 0), p(8, 6), p(0, 6) })
            click(c, LEFT);
        click(p(0, 6), RIGHT);
        List<EgressRoom> rooms = md.floors.flatten(EgressRoom.class);
        assertEquals(1, rooms.size());
        assertBounds(rooms.get(0), 0, 0, 8, 6);
        // The new room is the active floor's first child in the tree.
        assertEquals(rooms.get(0), app.getTree().getModel().getChild(md.floors.getActive(), 0));
        menu("Edit", "Undo");
        assertTrue(md.floors.flatten(EgressRoom.class).isEmpty());
    }

    @Test
    void obstacleIsTheBlockDraggedOut() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        tool(ToolNames.ADD_BLOCKAGE);
        // Dragging from (12, 2) to (14, 4), inside roomB, must give a 2 by 2 blockage with exactly
        // those corners.
        drag(p(12, 2), p(14, 4), LEFT);
        assertBounds(last(md.blockages.flatten(EgressBlockage.class)), 12, 2, 14, 4);
        menu("Edit", "Undo");
        assertTrue(md.blockages.flatten(EgressBlockage.class).isEmpty());
    }

    @Test
    void corridorRunsBetweenThePointsTypedInItsPanel() throws Exception {
        Merlin app = open("examples/two_rooms.pth");
        MerlinData md = app.getData();
        // The corridor tool is driven through the fields of its panel instead of the view.
        tool(Intl.intl("Add a Corridor"));
        ui(() -> {
            Container side = app.getMainFrame().getContentPane();
            // The first seven text fields of the content pane, in component order, take the
            // values. postActionEvent commits each one as pressing Enter would.
            List<JTextField> f = TestEditor.all(side, JTextField.class);
            String[] vals = { "20 m", "5 m", "0 m", "30 m", "5 m", "0 m", "2 m" }; // X1 Y1 Z1 X2 Y2 Z2 width
            for (int i = 0; i < vals.length; i++) {
                f.get(i).setText(vals[i]);
                f.get(i).postActionEvent();
            }
            // Create builds the corridor from the values just committed.
            TestEditor.find(side, Intl.intl("Create")).doClick(0);
            return null;
        });
        EgressCorridor corridor = last(md.floors.flatten(EgressCorridor.class));
        // A 2 m wide corridor along y = 5 from x 20 to 30 spans y 4 to 6, half the width on each
        // side.
        assertBounds(corridor, 20, 4, 30, 6);
        menu("Edit", "Undo");
        assertTrue(md.floors.flatten(EgressCorridor.class).isEmpty());
    }

    @Test
    void attractorIsPlacedInTheRoomClicked() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        tool(ToolNames.ADD_ATTRACTOR);
        // (6, 6) is inside roomA, and the attractor's LOCATION must be the clicked point.
        click(p(6, 6), LEFT);
        Attractor a = last(md.attractors.flatten(Attractor.class));
        assertAt(p(6, 6), a.get(Attractor.LOCATION));
        menu("Edit", "Undo");
        assertTrue(md.attractors.flatten(Attractor.class).isEmpty());
    }

    @Test
    void occupantTargetIsPlacedWhereClicked() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        tool(ToolNames.ADD_SINGLE_OCC_LOC);
        click(p(4, 4), LEFT);
        assertAt(p(4, 4), last(md.occTargets.flatten(OccTarget.class)).get(OccTarget.LOCATION));
        menu("Edit", "Undo");
        assertTrue(md.occTargets.flatten(OccTarget.class).isEmpty());
    }

    @Test
    void occupantIsPlacedWhereClickedWithTheOpenModelsBehavior() throws Exception {
        open("examples/two_rooms.pth");
        MerlinData md = open("examples/two_rooms.pth").getData(); // the dropper of the first model is made again
        int n = md.agents.flatten(EgressAgent.class).size();
        tool(ToolNames.DRAW_OCCUPANT);
        click(p(3, 6), LEFT);
        EgressAgent a = last(md.agents.flatten(EgressAgent.class));
        assertEquals(n + 1, md.agents.flatten(EgressAgent.class).size());
        assertAt(p(3, 6), a.getLocation());
        // The dropped occupant's behavior must be one of the behaviors of the model opened second.
        assertTrue(md.behaviors.flatten(Behavior.class).contains(a.getBehavior()));
        menu("Edit", "Undo");
        assertEquals(n, md.agents.flatten(EgressAgent.class).size());
    }

    @Test
    void occupantsFillTheRectangleDragged() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        int n = md.agents.flatten(EgressAgent.class).size();
        tool(ToolNames.DRAW_OCCUPANT_GROUP);
        drag(p(1, 1), p(5, 5), LEFT);
        List<EgressAgent> all = md.agents.flatten(EgressAgent.class);
        // The group drag adds this many occupants, each checked to lie in the dragged 4 by 4
        // square widened by PIXEL on every side.
        assertEquals(n + 10, all.size()); // AgentRectDropper.COUNT
        for (EgressAgent a : all.subList(n, all.size()))
            assertTrue(a.getLocation().x > 1 - PIXEL && a.getLocation().x < 5 + PIXEL && a.getLocation().y > 1 - PIXEL && a.getLocation().y < 5 + PIXEL, a.getLocation().toString());
        menu("Edit", "Undo");
        assertEquals(n, md.agents.flatten(EgressAgent.class).size());
    }

    @Test
    void moveDragsTheSelectionByTheMouseMotion() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        EgressAgent a = md.agents.flatten(EgressAgent.class).get(0);
        Point3d from = new Point3d(a.getLocation());
        select(a);
        tool(ToolNames.MOVE);
        // Drags the first occupant from its own location by (+1, +2); it must follow the mouse in
        // world units, and undo must put it back.
        drag(from, p(from.x + 1, from.y + 2), LEFT);
        assertAt(p(from.x + 1, from.y + 2), a.getLocation());
        menu("Edit", "Undo");
        assertAt(from, a.getLocation());
    }

    @Test
    void copiesMadeByMoveGetNamesOfTheirOwn() throws Exception {
        Merlin app = open("examples/two_rooms.pth");
        EgressAgent a = app.getData().agents.flatten(EgressAgent.class).get(0);
        select(a);
        tool(ToolNames.MOVE);
        // Ticks the Make Copies check box in the move tool's panel, found by its translated label,
        // so the drag makes a copy.
        ui(() -> {
            TestEditor.all(app.getMainFrame().getContentPane(), JCheckBox.class).stream()
                    .filter(c -> c.getText().equals(Intl.intl("Make Copies"))).findFirst().orElseThrow().doClick(0);
            return null;
        });
        drag(a.getLocation(), p(a.getLocation().x + 1, a.getLocation().y), LEFT);
        // The copy, last in the list, is named after the occupant with " - Copy" added.
        assertEquals(a.getName() + " - Copy", last(app.getData().agents.flatten(EgressAgent.class)).getName());
    }

    @Test
    void rotateTurnsTheSelectionAboutTheBaseClicked() throws Exception {
        MerlinData md = open("examples/two_rooms.pth").getData();
        EgressRoom roomA = md.floors.flatten(EgressRoom.class).get(0);
        select(roomA);
        tool(ToolNames.ROTATE);
        click(p(0, 0), LEFT); // base
        click(p(5, 0), LEFT); // from the x axis
        click(p(0, 5), LEFT); // to the y axis: 90 degrees
        // A quarter turn counterclockwise about the origin maps (x, y) to (-y, x), so roomA's
        // corners (0, 0) and (10, 10) give bounds x -10..0, y 0..10.
        assertBounds(roomA, -10, 0, 0, 10);
        menu("Edit", "Undo");
        assertBounds(roomA, 0, 0, 10, 10);
    }
}
