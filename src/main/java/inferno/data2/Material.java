/*
 * Pairs rendering attributes with a world width and height, and compares by value: two materials
 * are equal when their attributes are equal and both sizes match, with hashCode built from the
 * same three fields.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.theUtil;

public class Material implements Serializable, IMaterial {
	static final long serialVersionUID = 1L;

	public final IMatAttrs attrs;
	public final double worldWidth, worldHeight;
	
	public Material(IMatAttrs attrs, double worldWidth, double worldHeight) {
		this.attrs = attrs;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	@Override
	public boolean equals(Object obj) {
		// Sizes use ==, so 0.0 equals -0.0 and a NaN size matches only through the identity check.
		return obj == this ||
			obj instanceof Material &&
				((Material)obj).attrs.equals(this.attrs) &&
				((Material)obj).worldWidth == this.worldWidth &&
				((Material)obj).worldHeight == this.worldHeight;
	}
	@Override
	public int hashCode() {
		return 153311119 + attrs.hashCode() +
			theUtil.hashCode(worldWidth) +
			theUtil.hashCode(worldHeight);
	}
	
	@Override
	public IMatAttrs getAttributes() {
		return attrs;
	}
}
