/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.View (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * The 3D view component. The OpenGL renderer is not available, so the view paints a blank background; its camera maths
 * (screen and world coordinates, frustum) are real and it passes mouse and key events to the active tool.
 * Screen points are pixels from the top left with a depth from 0 (near plane) to 1 (far plane).
 */
public class View extends JPanel implements MouseListener, MouseMotionListener, KeyListener {
    private static final long serialVersionUID = 1L;

    private final Camera d_camera = new Camera();
    private final List<ModelScene> d_scenes = new ArrayList<>();
    private CursorTool d_tool;
    private Consumer<String> d_statusListener = s -> {
    };

    public View() {
        setBackground(Color.WHITE);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
    }

    public Camera getCamera() {
        return d_camera;
    }

    /** Adds a scene whose objects the view shows (and its tools pick). */
    public void addScene(ModelScene scene) {
        d_scenes.add(scene);
    }

    public List<ModelScene> getScenes() {
        return d_scenes;
    }

    /** Where the tools' status messages go. */
    public void setStatusListener(Consumer<String> l) {
        d_statusListener = l;
    }

    public void showStatus(String msg) {
        d_statusListener.accept(msg);
    }

    /** The tool that receives the mouse and key events (null for none); it is activated and the previous one deactivated. */
    public void setTool(CursorTool tool) {
        if (d_tool != null)
            d_tool.deactivate();
        d_tool = tool;
        if (tool != null)
            tool.activate();
    }

    public CursorTool getTool() {
        return d_tool;
    }

    private double w() {
        return Math.max(1, getWidth());
    }

    private double h() {
        return Math.max(1, getHeight());
    }

    /** Camera frame: right, up, forward (unit vectors). */
    private Vector3d[] frame() {
        Vector3d f = d_camera.getViewVector(), r = new Vector3d(), u = new Vector3d();
        f.normalize();
        r.cross(f, d_camera.up);
        if (r.lengthSquared() < 1e-20)
            r.set(1, 0, 0);
        r.normalize();
        u.cross(r, f);
        return new Vector3d[] { r, u, f };
    }

    /** Half the world height of the view at distance d along the view direction. */
    private double halfHeight(double d) {
        return d_camera.perspective ? d * Math.tan(d_camera.fov / 2) : d_camera.worldHeight / 2;
    }

    public Point3d worldToScreen(Point3d p) {
        Vector3d[] fr = frame();
        Vector3d v = new Vector3d();
        v.sub(p, d_camera.loc);
        double d = v.dot(fr[2]), hh = halfHeight(d);
        double nx = v.dot(fr[0]) / (hh * w() / h()), ny = v.dot(fr[1]) / hh;
        return new Point3d((nx + 1) / 2 * w(), (1 - ny) / 2 * h(), (d - d_camera.near) / (d_camera.far - d_camera.near));
    }

    /** The world point under screen point sc at the given depth (0 near plane, 1 far plane). */
    public Point3d screenToWorld(Point2d sc, double depth) {
        Vector3d[] fr = frame();
        double d = d_camera.near + depth * (d_camera.far - d_camera.near), hh = halfHeight(d);
        double x = (2 * sc.x / w() - 1) * hh * w() / h(), y = (1 - 2 * sc.y / h()) * hh;
        Point3d p = new Point3d(d_camera.loc);
        p.scaleAdd(x, fr[0], p);
        p.scaleAdd(y, fr[1], p);
        p.scaleAdd(d, fr[2], p);
        return p;
    }

    /** The world length of a screen length (pixels) at the distance of the point at. */
    public double screenToWorld(double pixels, Point3d at) {
        Vector3d v = new Vector3d();
        v.sub(at, d_camera.loc);
        return pixels * 2 * halfHeight(v.dot(frame()[2])) / h();
    }

    /** The region the view shows: corners 0-3 on the near plane, 4-7 on the far plane. */
    public Box3d getFrustum() {
        Point3d[] c = new Point3d[8];
        double[][] sc = { { 0, h() }, { w(), h() }, { w(), 0 }, { 0, 0 } };
        for (int i = 0; i < 4; i++) {
            c[i] = screenToWorld(new Point2d(sc[i][0], sc[i][1]), 0);
            c[i + 4] = screenToWorld(new Point2d(sc[i][0], sc[i][1]), 1);
        }
        return new Box3d(c);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        if (d_tool != null)
            d_tool.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (d_tool != null)
            d_tool.mouseReleased(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (d_tool != null)
            d_tool.mouseExited(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (d_tool != null)
            d_tool.mouseDragged(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (d_tool != null)
            d_tool.mouseMoved(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (d_tool != null) {
            d_tool.keyPressed(e);
            if (d_tool.consumeKeyEvent(e))
                e.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
