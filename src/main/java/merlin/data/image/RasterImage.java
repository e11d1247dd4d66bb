package merlin.data.image;

import javax.vecmath.Matrix4d;

import merlin.data.NamedMerlinObj;

import thunderheadeng.image.IImage;

/** A background image placed in the model: the image on the unit square of its local frame, transformed to world. */
public class RasterImage extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	private transient IImage d_image;
	private final Matrix4d d_lwXform;
	private final float d_opacity;

	public RasterImage(String name, IImage image, Matrix4d localToWorld, float opacity) {
		super(name);
		d_image = image;
		d_lwXform = new Matrix4d(localToWorld);
		d_opacity = opacity;
	}

	public IImage getImage() {
		return d_image;
	}

	/** The local to world transform. */
	public Matrix4d getLWXform() {
		return new Matrix4d(d_lwXform);
	}

	public float getOpacity() {
		return d_opacity;
	}
}
