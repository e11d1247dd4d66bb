package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Previews what a builder would create: a temporary object built from the props, shown in the tool scene. */
public abstract class APropsDisplay<P extends MerlinProps> implements Observer {
	private final ModelView d_mv;
	private P d_props;
	private GeomDisplay d_display;

	public APropsDisplay(ModelView mv) {
		d_mv = mv;
	}

	/** The props changes that change the preview. */
	protected abstract Object[] getInterestingChanges();

	/** The preview object, or null for none. */
	protected abstract IMerlinGeomSrc constructGeom(P props);

	/** Follows the props (null: stop and clear the preview). */
	public void setProps(P props) {
		if (d_props != null)
			d_props.deleteObserver(this);
		d_props = props;
		if (props != null)
			props.addObserver(this);
		rebuild();
	}

	@Override
	public void update(Observable o, Object arg) {
		for (Object key : getInterestingChanges())
			if (d_props.aPropChanged(key)) {
				rebuild();
				return;
			}
	}

	private void rebuild() {
		ModelScene scene = d_mv.getToolScenes()[0];
		if (d_display != null)
			scene.removeObjects(new IDisplayable[] { d_display });
		IMerlinGeomSrc src = d_props != null ? constructGeom(d_props) : null;
		d_display = src != null ? new GeomDisplay(d_mv.getDisplayProps(), src) : null;
		if (d_display != null)
			scene.addObjects(new IDisplayable[] { d_display });
		d_mv.getRenderComp().repaint();
	}
}
