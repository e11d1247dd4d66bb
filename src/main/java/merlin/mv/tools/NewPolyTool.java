/*
 * Builds a polygon point by point through the PolyBuilder returned by props(). Mouse moves replace
 * a temporary test point, and a left release adds a real point. A right release or Enter closes
 * the polygon, and a right release that cannot close cancels instead. The app's undo and redo
 * shortcuts act on builder steps when the builder has one available.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.MerlinActionMap;
import merlin.builders.PolyBuilder;
import merlin.mv.ModelView;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;

/**
 * A specialization of {@link NewPlanarGeomTool} that creates polygons.
 */
public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder> {

    /**
     * Create a new instance
     * 
     * @param mv the model view
     */
    public NewPolyTool(ModelView mv) {
        // Func turns mouse events into builder calls on this tool.
        super(mv, new NewPolyTool.Func());

        // Right-click is handled in Func.mouseReleased as close-or-cancel instead of always
        // cancelling.
        setCancelOnRightClick(false);
    }

    /**
     * A null location means nothing was snapped, so no point is added.
     */
    private void addPoint(Point2d p) {
        if (null == p) {
            return;
        }
        props().addPoint(p);
    }

    private void addTestPoint(Point2d p) {
        if (null == p) {
            return;
        }
        props().addTestPoint(p);
    }

    /** {@inheritDoc} */
    @Override
    public void cancel() {
        // The builder's pending points are dropped before the base class cancel.
        props().cancel();
        super.cancel();
    }

    @Override
    public void keyPressed(KeyEvent e) {

        super.keyPressed(e);

        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            // Enter closes the polygon through the builder, passing the key event's component.
            props().closePoly(e.getComponent());
            break;

        default:
            break;
        }

        // The undo shortcut steps the builder back one point instead of the model, and the surface
        // is repainted so the change shows.
        if (isToolUndoEvent(e, props())) {
            props().undo();
            repaintSurface();
        }

        if (isToolRedoEvent(e, props())) {
            props().redo();
            repaintSurface();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        // Undo and redo keystrokes are claimed only while the builder has a step to undo or redo.
        return super.consumeKeyEvent(e) || isToolUndoEvent(e, props()) || isToolRedoEvent(e, props());
    }

    /**
     * Compares the event's keystroke with the one bound to the UNDO shortcut. A missing binding, a
     * different key or nothing left to undo returns false.
     */
    private static boolean isToolUndoEvent(KeyEvent evt, PolyBuilder builder) {

        final CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();

        final KeyStroke ksUndo = actionKeyFinder.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);
        final KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
        return ksUndo != null && ksUndo.equals(ksRecv) && builder.isUndoAvailable();
    }

    private static boolean isToolRedoEvent(KeyEvent evt, PolyBuilder builder) {

        final CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();

        final KeyStroke ksRedo = actionKeyFinder.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);
        final KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
        return ksRedo != null && ksRedo.equals(ksRecv) && builder.isRedoAvailable();
    }

    /** {@inheritDoc} */
    @Override
    protected String getShapeName() {
        return Intl.intl("Polygon");
    }

    /** {@inheritDoc} */
    @Override
    protected String getStatusMessage() {

        // Total number of points so far:
        final List<Point2d> planarpoints = props().getPoints();
        // Counts the points placed so far; unlike the obstacle tool, the number shown is this
        // count, not the count plus one.
        final int num = planarpoints.size();

        // Last added point:
        final Point3d nextPoint = planarpoints.isEmpty() ? this.getAddLoc()
                                                         : this.getLoc(planarpoints.get(planarpoints.size() - 1));

        // Example: with two points placed, this gives "Polygon - Point 2: <3D location of the
        // second point>". With none placed, it shows the current add location instead.
        return String.format(Intl.intl("Polygon - Point %d: %s"), num, this.toString(nextPoint));
    }

    protected static class Func extends NewPlanarGeomTool.Func<PolyBuilder, NewPolyTool> {

        /** {@inheritDoc} */
        @Override
        public Cursor getCursor(NewPolyTool tool) {
            return null; // default cursor
        }

        /** {@inheritDoc} */
        @Override
        public void mouseExited(NewPolyTool tool, MouseEvent e) {

            // Leaving the view removes the hover test point, so no ghost vertex stays behind.
            tool.props().cancelTestPoint();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseMoved(NewPolyTool tool, MouseEvent e) {

            // A completed polygon ignores moves. Otherwise the test-point swap happens between
            // pause and resume, and an unsnapped move leaves the old test point in place.
            if (tool.props().isComplete()) {
                return;
            }
            tool.props().pause();

            final Point2d addLoc = tool.getPlanarAddLoc();
            if (null == addLoc) {
                // do nothing if not snapped
            } else {
                tool.props().cancelTestPoint();
                tool.addTestPoint(addLoc);
            }
            tool.props().resume();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseReleased(NewPolyTool tool, MouseEvent e) {

            // A left release adds the snapped point, if there is one. A right release closes and
            // finishes when the builder can close the polygon, and otherwise cancels both the
            // builder and the tool.
            switch (e.getButton()) {
            case MouseEvent.BUTTON1: {
                final Point2d addPoint = tool.getPlanarAddLoc();
                if (null != addPoint) {
                    tool.props().addPoint(addPoint);
                }
                break;
            }
            case MouseEvent.BUTTON3:
                if (tool.props().canClosePoly()) {
                    tool.props().closePoly(e.getComponent());
                    tool.finish();
                } else {
                    tool.props().cancel();
                    tool.cancel();
                }
                break;
            }
        }
    }
}
