/* Stand-in for the maker's library class thunderheadeng.scene3d.navtools.CursorTool (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

/**
 * A mouse tool of a 3D view. On every mouse event it casts the pick ray, picks the scene objects under the cursor (keeping
 * the hits the snap mode and filter allow), applies the snap constraint, records the result as P1 (and as P0 on a press)
 * and passes the event to its function.
 */
public class CursorTool {
    /** A pick ray: its start on the near plane and its direction. */
    public static class Ray {
        public final Point3d begin;
        public final Vector3d dir;

        public Ray(Point3d begin, Vector3d dir) {
            this.begin = begin;
            this.dir = dir;
        }
    }

    /** The default constraint: picked points stay where they are; a ray that hits nothing lands on the plane. */
    private static class WorkingPlane extends PlanarConstraint {
        WorkingPlane(Plane3d plane) {
            super(plane);
        }

        @Override
        public Collection<IsectInfo> snapPoint(Point3d p) {
            return Collections.singletonList(new IsectInfo(GeomType.FACE, null, new Point3d(p)));
        }

        @Override
        public Collection<IsectInfo> snapPoint(Collection<IsectInfo> snaps, Vector3d projectionDir) {
            return snaps;
        }
    }

    private final View d_view;
    private final IToolFunction<? extends CursorTool> d_func;
    private SnapMode d_snapMode = SnapMode.ANY;
    private IIsectFilter d_filter;
    private ISnapConstraint d_defConstraint = new WorkingPlane(new Plane3d(0, 0, 1, 0));
    private boolean d_cancelOnRightClick = true;
    private SnapInfo d_p0, d_p1;
    private Ray d_ray;
    private Point d_pressPt, d_mousePt;
    private int d_pressedButton;
    private boolean d_dragged;
    /** Counts finish() and cancel() calls (to tell if the function ended the tool). */
    private int d_ends;

    /** A tool on the view; func may be null for a tool that only tracks the cursor. */
    public CursorTool(View view, IToolFunction<? extends CursorTool> func) {
        d_view = view;
        d_func = func;
    }

    @SuppressWarnings("unchecked")
    private IToolFunction<CursorTool> func() {
        return (IToolFunction<CursorTool>) d_func;
    }

    public View getView() {
        return d_view;
    }

    /** What the tool does with the mouse (null for nothing). */
    public IToolFunction<?> getFunction() {
        return d_func;
    }

    public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
        d_snapMode = mode;
        d_filter = filter;
    }

    /** The tool's own snap settings (what a function uses unless it chooses others). */
    public Pair<SnapMode, IIsectFilter> getSnapInfo() {
        return new Pair<>(d_snapMode, d_filter);
    }

    /** The constraint used when the function gives none of its own: picks stay, other rays land on the working plane (z = 0 unless set). */
    public ISnapConstraint getDefaultConstraint() {
        return d_defConstraint;
    }

    public void setDefaultConstraint(ISnapConstraint constraint) {
        d_defConstraint = constraint;
    }

    /** Whether a right click cancels the tool (after the function saw it). */
    public void setCancelOnRightClick(boolean cancel) {
        d_cancelOnRightClick = cancel;
    }

    /** The cursor state at the last press, null when no button is down. */
    public SnapInfo getP0() {
        return d_p0;
    }

    /** The current cursor state. */
    public SnapInfo getP1() {
        return d_p1;
    }

    /** The current pick ray. */
    public Ray getPickRay() {
        return d_ray;
    }

    /** The pick ray through the world point p. */
    public Ray getPickRay(Point3d p) {
        Point3d sc = d_view.worldToScreen(p);
        return newRay(new Point2d(sc.x, sc.y));
    }

    private Ray newRay(Point2d sc) {
        Point3d b = d_view.screenToWorld(sc, 0), f = d_view.screenToWorld(sc, 1);
        Vector3d dir = new Vector3d();
        dir.sub(f, b);
        dir.normalize();
        return new Ray(b, dir);
    }

    /** Whether the button is held and the mouse moved since it was pressed. */
    public boolean isDragging(int button) {
        return d_pressPt != null && d_pressedButton == button && d_dragged;
    }

    /** Whether the mouse moved more than tolerance pixels (and at least 3) from where the button was pressed. */
    public boolean dragAboveTolerance(double tolerance) {
        return d_pressPt != null && d_mousePt != null && d_pressPt.distance(d_mousePt) > Math.max(3, tolerance);
    }

    /** A world point for the status line. */
    public String toString(Point3d p) {
        return p == null ? "" : String.format("(%.3f m, %.3f m, %.3f m)", p.x, p.y, p.z);
    }

    public boolean isDrawable() {
        return true;
    }

    public void repaintSurface() {
        d_view.repaint();
    }

    public void activate() {
        Cursor c = d_func == null ? null : func().getCursor(this);
        d_view.setCursor(c != null ? c : Cursor.getDefaultCursor());
    }

    public void deactivate() {
        reset();
        d_view.setCursor(Cursor.getDefaultCursor());
    }

    /** Forgets the points picked so far. */
    public void reset() {
        d_p0 = null;
        d_pressPt = null;
        repaintSurface();
    }

    /** The user completed the tool's task. */
    public void finish() {
        d_ends++;
        reset();
    }

    /** The user abandoned the tool's task. */
    public void cancel() {
        d_ends++;
        reset();
    }

    /** Escape cancels. */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            cancel();
    }

    /** Whether the key is the tool's (Escape), not to be passed on to the window's key bindings. */
    public boolean consumeKeyEvent(KeyEvent e) {
        return e.getKeyCode() == KeyEvent.VK_ESCAPE;
    }

    private SnapInfo snap(MouseEvent e) {
        d_mousePt = e.getPoint();
        Point2d sc = new Point2d(e.getX(), e.getY());
        d_ray = newRay(sc);
        Pair<SnapMode, IIsectFilter> si = d_func == null ? getSnapInfo() : func().getSnapInfo(this);
        List<IsectInfo> hits = new ArrayList<>();
        if (si.v1 != SnapMode.NONE) {
            for (ModelScene scene : d_view.getScenes())
                hits.addAll(scene.pick(d_ray.begin, d_ray.dir));
            hits.sort((a, b) -> Double.compare(a.isectPoint.distanceSquared(d_ray.begin), b.isectPoint.distanceSquared(d_ray.begin)));
            if (si.v1 != SnapMode.ANY && si.v2 != null) {
                List<IsectInfo> accepted = new ArrayList<>(hits);
                accepted.removeIf(h -> !si.v2.accept(h));
                if (!accepted.isEmpty() || si.v1 == SnapMode.FILTERED_ONE_PASS)
                    hits = accepted;
            }
        }
        ISnapConstraint con = d_func == null ? d_defConstraint : func().getSnapConstraint(this);
        Collection<IsectInfo> constrained = Collections.emptyList();
        Point3d ref = null;
        if (!hits.isEmpty()) {
            constrained = con == null ? hits : con.snapPoint(hits, d_ray.dir);
        } else if (con != null) {
            Pair<Point3d, Collection<IsectInfo>> r = con.snapRay(d_ray.begin, d_ray.dir);
            if (r != null) {
                constrained = r.v2;
                ref = r.v1;
            }
        }
        if (!constrained.isEmpty())
            ref = constrained.iterator().next().isectPoint;
        if (ref == null) {
            ref = new Point3d(d_ray.dir);
            ref.scaleAdd(d_view.getCamera().getViewVector().length(), d_ray.begin);
        }
        return new SnapInfo(hits, constrained, new Point3d(ref), sc);
    }

    public void mouseMoved(MouseEvent e) {
        d_p1 = snap(e);
        if (d_func != null)
            func().mouseMoved(this, e);
    }

    public void mouseDragged(MouseEvent e) {
        d_p1 = snap(e);
        d_dragged |= dragAboveTolerance(0);
        if (d_func != null)
            func().mouseDragged(this, e);
    }

    public void mousePressed(MouseEvent e) {
        d_p0 = d_p1 = snap(e);
        d_pressPt = e.getPoint();
        d_pressedButton = e.getButton();
        d_dragged = false;
        if (d_func != null)
            func().mousePressed(this, e);
    }

    public void mouseReleased(MouseEvent e) {
        d_p1 = snap(e);
        int ends = d_ends;
        if (d_func != null)
            func().mouseReleased(this, e);
        if (d_cancelOnRightClick && SwingUtilities.isRightMouseButton(e) && ends == d_ends)
            cancel();
        d_p0 = null;
        d_pressPt = null;
        d_dragged = false;
    }

    public void mouseExited(MouseEvent e) {
        if (d_func != null)
            func().mouseExited(this, e);
    }
}
