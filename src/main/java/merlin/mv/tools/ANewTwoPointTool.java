package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.ATwoPointBuilder;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/** A tool that creates an object from two points: press at the first, drag and release at the second. */
public abstract class ANewTwoPointTool<P extends ATwoPointBuilder> extends MerlinTool<P> {
	public ANewTwoPointTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
		super(mv, func);
	}

	/** Hands the two points (and what the subclass derives from them) to the builder and builds. */
	protected abstract void create(java.awt.Component c);

	@SuppressWarnings("rawtypes")
	public static class Func<P extends ATwoPointBuilder> extends AToolFunction<ANewTwoPointTool> {
		@Override
		public Cursor getCursor(ANewTwoPointTool tool) {
			return null;
		}

		@Override
		public void mouseMoved(ANewTwoPointTool tool, MouseEvent e) {
		}

		@Override
		public void mousePressed(ANewTwoPointTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1 && tool.getP1() != null)
				((ATwoPointBuilder) tool.props()).setP0(tool.getP1().referenceSnap);
		}

		@Override
		public void mouseDragged(ANewTwoPointTool tool, MouseEvent e) {
			if (tool.isDragging(MouseEvent.BUTTON1) && tool.getP1() != null)
				((ATwoPointBuilder) tool.props()).setP1(tool.getP1().referenceSnap);
		}

		@Override
		public void mouseReleased(ANewTwoPointTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				tool.cancel();
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1 || !tool.dragAboveTolerance(0))
				return;
			((ATwoPointBuilder) tool.props()).setP1(tool.getP1().referenceSnap);
			tool.create(e.getComponent());
			tool.finish();
		}
	}
}
