/*
 * Every background image gets an ImageDisplay, and all of them go into the single scene given at
 * construction.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Shows the model's background images. */
public class ImageDispMgr extends ADispMgr<RasterImage> {
	private final ModelScene d_scene;

	public ImageDispMgr(MerlinData md, ModelView mv, ModelScene scene) {
		super(md, RasterImage.class);
		d_scene = scene;
	}

	@Override
	protected IMerlinDisplay newDisplay(RasterImage obj) {
		// The same scene is used for every image, so none is left unshown for lack of a scene.
		return new ImageDisplay(obj);
	}

	@Override
	protected ModelScene getScene(RasterImage obj) {
		return d_scene;
	}
}
