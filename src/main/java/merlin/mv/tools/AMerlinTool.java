package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/** A cursor tool of the editor's model view. */
public class AMerlinTool extends CursorTool {
	private final ModelView d_mv;

	public AMerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
		super(mv.getView(), func);
		d_mv = mv;
	}

	public ModelView getModelView() {
		return d_mv;
	}

	/** The status line text: the tool function's message for this tool. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected String getStatusMessage() {
		IToolFunction f = getFunction();
		return f != null ? f.getStatusMessage(this) : null;
	}

	public void updateStatusMessage() {
		getView().showStatus(getStatusMessage());
	}

	@Override
	public void activate() {
		super.activate();
		updateStatusMessage();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		getView().showStatus("");
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		updateStatusMessage();
	}

	/** Whether drag guides (rubber band lines) are drawn while dragging. */
	protected boolean showDragGuides() {
		return false;
	}
}
