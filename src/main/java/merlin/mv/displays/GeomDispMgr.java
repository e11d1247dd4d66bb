/*
 * Gives each object of the type a geometry display when the object can supply display geometry,
 * and places it in the scene the finder picks. Display wraps one GeomDisplay, so update and the
 * scene objects both go through that single display.
 */
package merlin.mv.displays;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Shows model objects that have display geometry (rooms, doors, imported geometry, ...) as geometry displays. */
public class GeomDispMgr<T> extends ADispMgr<T> {
	private final ModelView d_mv;
	private final ISceneFinder<T> d_sceneFinder;

	/** Adapts a geometry display to IMerlinDisplay. */
	public static class Display implements IMerlinDisplay {
		/**
		 * The one scene object this display contributes; update rebuilds it in place.
		 */
		private final GeomDisplay d_display;

		public Display(GeomDisplay display) {
			d_display = display;
		}

		@Override
		public IDisplayable[] getDisplayObjs() {
			return new IDisplayable[] { d_display };
		}

		@Override
		public void update() {
			d_display.update();
		}
	}

	public GeomDispMgr(MerlinData md, ModelView mv, Class<T> type, ISceneFinder<T> sceneFinder) {
		super(md, type);
		d_mv = mv;
		d_sceneFinder = sceneFinder;
	}

	@Override
	protected IMerlinDisplay newDisplay(T obj) {
		// Objects without display geometry get null, so ADispMgr does not record them.
		if (!(obj instanceof IDisplayableGeomSrc))
			return null;
		return new Display(new GeomDisplay(d_mv.getDisplayProps(), (IDisplayableGeomSrc) obj));
	}

	@Override
	protected ModelScene getScene(T obj) {
		// A null scene keeps the display out of every scene until a later change.
		return d_sceneFinder.findScene(obj);
	}

	@Override
	protected boolean isShown(T obj) {
		// Objects that are not ICompElement are always shown; the others follow their visibility
		// flag.
		return !(obj instanceof ICompElement) || ((ICompElement) obj).isVisible();
	}
}
