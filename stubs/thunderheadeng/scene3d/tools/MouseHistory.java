/* Stand-in for the maker's library class thunderheadeng.scene3d.tools.MouseHistory (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;

/**
 * The points a user clicks in a view: the committed ones (a left press commits a point, a left release after a drag commits
 * the drag end) followed by one uncommitted point following the mouse. Listeners hear of every change.
 */
public class MouseHistory {
    /** Told when the history changed (a point was added or moved). */
    public interface IListener {
        void pointAdded(MouseHistory history, Point p);
    }

    /** A point of the history. */
    public static class Point {
        /** The location (the constrained snap if any, else the reference point). */
        public final Point3d p;
        /** The cursor state it came from. */
        public final SnapInfo snap;
        /** Whether it snapped to picked geometry. */
        public final boolean snapped;
        /** Whether it is the end of a drag. */
        public final boolean dragged;

        Point(SnapInfo snap, boolean dragged) {
            Point3d loc = snap.getFinalSnapLocation();
            this.p = loc != null ? loc : new Point3d(snap.referenceSnap);
            this.snap = snap;
            this.snapped = snap.isSnapped();
            this.dragged = dragged;
        }
    }

    private final List<Point> d_committed = new ArrayList<>();
    private final List<IListener> d_listeners = new ArrayList<>();
    private Point d_hover;
    private boolean d_duplicatesAllowed = true;
    private boolean d_dragging;

    public void setDuplicatesAllowed(boolean allowed) {
        d_duplicatesAllowed = allowed;
    }

    public void addListener(IListener l) {
        d_listeners.add(l);
    }

    private void fire(Point p) {
        for (IListener l : new ArrayList<>(d_listeners))
            l.pointAdded(this, p);
    }

    /** The committed points then the mouse point, if any. */
    public Deque<Point> getHistory() {
        Deque<Point> h = new ArrayDeque<>(d_committed);
        if (d_hover != null)
            h.addLast(d_hover);
        return h;
    }

    public List<Point> getCommittedHistory() {
        return d_committed;
    }

    public int committedSize() {
        return d_committed.size();
    }

    public List<Point3d> getAllPoints() {
        List<Point3d> r = new ArrayList<>();
        for (Point p : getHistory())
            r.add(p.p);
        return r;
    }

    public void reset() {
        d_committed.clear();
        d_hover = null;
        d_dragging = false;
    }

    private void commit(Point p) {
        d_hover = null;
        if (d_duplicatesAllowed || d_committed.isEmpty() || !d_committed.get(d_committed.size() - 1).p.epsilonEquals(p.p, 1e-9))
            d_committed.add(p);
        fire(p);
    }

    private void hover(Point p) {
        d_hover = p;
        fire(p);
    }

    public void mouseMoved(CursorTool tool, MouseEvent e, SnapInfo snap) {
        hover(new Point(snap, false));
    }

    public void mouseDragged(CursorTool tool, MouseEvent e, SnapInfo snap) {
        if (!SwingUtilities.isLeftMouseButton(e))
            return;
        d_dragging |= tool.dragAboveTolerance(0);
        hover(new Point(snap, d_dragging));
    }

    public void mousePressed(CursorTool tool, MouseEvent e, SnapInfo snap) {
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        d_dragging = false;
        commit(new Point(snap, false));
    }

    public void mouseReleased(CursorTool tool, MouseEvent e, SnapInfo snap) {
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        if (d_dragging)
            commit(new Point(snap, true));
        d_dragging = false;
    }
}
