package merlin.mv.displays;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

/** Display of a point-like object drawn as a circle marker, with a text label next to it. */
public abstract class ACirclePointDisplay<T extends IDisplayableGeomSrc> implements IMerlinDisplay {
	private final GeomDisplay d_display;
	protected final TextRenderer.Text d_text;

	public ACirclePointDisplay(MerlinDispProps dispProps, TextRenderer textRenderer, T obj) {
		d_display = new GeomDisplay(dispProps, obj);
		d_text = textRenderer.newText();
	}

	public abstract String getLabelText();

	/** Places the label (d_text) at the object. */
	public abstract void updateTextLocation();

	@Override
	public IDisplayable[] getDisplayObjs() {
		return new IDisplayable[] { d_display };
	}

	@Override
	public void update() {
		d_display.update();
		d_text.setText(getLabelText());
		updateTextLocation();
	}
}
