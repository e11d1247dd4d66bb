package merlin.mv.tools;

import java.awt.Component;

import merlin.builders.ATwoPointBuilder;
import merlin.mv.ModelView;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/** A two point tool whose points span a screen rectangle; the subclass maps it onto the model (getModel). */
public abstract class NewRectTool<P extends ATwoPointBuilder> extends ANewTwoPointTool<P> {
	public NewRectTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
		super(mv, func);
	}

	/** The faces the rectangle covers. */
	public abstract Model getModel();

	/** Whether the rectangle guides are drawn. */
	public boolean areGuidesVisible() {
		return false;
	}

	@Override
	protected void create(Component c) {
		props().setRegion(getModel());
		props().create(c);
	}
}
