package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.PointPicker;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;

/** The editor's 3D view of the model: the view with the model's scenes and displays, its tools and a status line. */
public class ModelView extends JPanel {
	private static final long serialVersionUID = 1L;

	private final View d_view = new View();
	private final JLabel d_status = new JLabel(" ");
	private final MerlinDispProps d_dispProps;
	private final TextRenderer d_textRenderer = new TextRenderer();
	private final ModelScene[] d_toolScenes = { new ModelScene() };
	private final GlobalDisplayMgr d_displays;
	private final NavMeshTriDispMgr d_navMesh;
	private final PointPicker d_picker;
	private CursorTool d_toolBeforePicking;

	public ModelView(MerlinData md) {
		super(new BorderLayout());
		d_dispProps = new MerlinDispProps(md, new MerlinColors());
		ModelScene[] s = new ModelScene[10];
		for (int i = 0; i < s.length; i++) {
			s[i] = new ModelScene();
			d_view.addScene(s[i]);
		}
		ModelScene navMeshScene = new ModelScene();
		d_view.addScene(navMeshScene);
		for (ModelScene ts : d_toolScenes)
			d_view.addScene(ts);
		d_displays = new GlobalDisplayMgr(md, this, new AgentRenderer(d_dispProps), s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9]);
		d_navMesh = new NavMeshTriDispMgr(md, navMeshScene);
		md.getEvents().addObserver(d_dispProps);
		// another model loaded (New, Open): every display is made again
		md.getEvents().addObserver(e -> {
			if (MerlinData.isReloaded(e)) {
				d_displays.updateAll();
				d_navMesh.updateAll();
				viewFromTop(md);
			} else {
				d_displays.update(e);
				d_navMesh.update(e);
			}
		});
		d_displays.updateAll();
		viewFromTop(md);
		d_picker = new PointPicker(md, d_view);
		d_view.setStatusListener(msg -> d_status.setText(msg == null || msg.isEmpty() ? " " : msg));
		add(d_view, BorderLayout.CENTER);
		add(d_status, BorderLayout.SOUTH);
	}

	/** A parallel view from above that frames the model (or 40 m around the origin when it is empty). */
	public void viewFromTop(MerlinData md) {
		AABox b = md.geomLocation.getLocator().getBounds();
		if (b.getMinX() > b.getMaxX())
			b = new AABox(new Point3d(-20, -20, 0), new Point3d(20, 20, 0));
		Camera cam = d_view.getCamera();
		cam.ref.set((b.getMinX() + b.getMaxX()) / 2, (b.getMinY() + b.getMaxY()) / 2, b.getMinZ());
		cam.loc.set(cam.ref.x, cam.ref.y, b.getMaxZ() + 100);
		cam.up.set(0, 1, 0);
		cam.perspective = false;
		cam.worldHeight = 1.2 * Math.max(b.getMaxX() - b.getMinX(), b.getMaxY() - b.getMinY());
		d_view.repaint();
	}

	public View getView() {
		return d_view;
	}

	/** The component the model is drawn on (gets the mouse and keys). */
	public Component getRenderComp() {
		return d_view;
	}

	/** The navigation mesh display (hidden until shown from the View menu). */
	public NavMeshTriDispMgr getNavMeshDispMgr() {
		return d_navMesh;
	}

	public MerlinDispProps getDisplayProps() {
		return d_dispProps;
	}

	public TextRenderer getTextRenderer() {
		return d_textRenderer;
	}

	/** Scenes for the tools' feedback (previews), drawn over the model. */
	public ModelScene[] getToolScenes() {
		return d_toolScenes;
	}

	/** Makes tool the active tool (null: none). */
	public void setTool(CursorTool tool) {
		d_view.setTool(tool);
	}

	/** Until stopChoosingPoints, clicks in the view pick points for the listener (the current tool is suspended). */
	public void startChoosingPoints(IPointPickListener listener) {
		if (d_toolBeforePicking == null)
			d_toolBeforePicking = d_view.getTool();
		d_picker.setListener(listener);
		d_view.setTool(new CursorTool(d_view, d_picker));
	}

	public void stopChoosingPoints() {
		d_picker.setListener(null);
		d_view.setTool(d_toolBeforePicking);
		d_toolBeforePicking = null;
	}
}
