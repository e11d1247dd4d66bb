package merlin.mv.tools;

import java.util.Observable;
import java.util.Observer;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/** A model view tool driven by a props object (a builder or manipulator) that it observes. */
public class MerlinTool<P extends MerlinProps> extends AMerlinTool implements Observer {
	private P d_props;

	public MerlinTool(ModelView mv) {
		this(mv, null);
	}

	public MerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
		super(mv, func);
	}

	public P props() {
		return d_props;
	}

	/** Connects the tool to its props (the edit panel shows the same object). */
	public void setProps(P props) {
		if (d_props != null)
			d_props.deleteObserver(this);
		d_props = props;
		if (props != null)
			props.addObserver(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable o, Object arg) {
		propsChanged((P) o, arg);
		updateStatusMessage();
	}

	/** Called when the props report a change (arg is the changed key or set of keys). */
	protected void propsChanged(P props, Object arg) {
	}
}
