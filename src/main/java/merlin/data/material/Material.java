/*
 * Describes a named material: its attributes, a visibility flag, and the world width and height
 * that one texture tile covers. setAttributes and restoreFrom fire change events, while setVisible
 * does not.
 */
package merlin.data.material;

import org.jscience.physics.units.SI;

import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.units.UnitDouble;

/** A named surface material of the model: its attributes (textures) and the size in the world one texture tile covers. */
public class Material extends NamedMerlinObj implements ICompElement, IAdvancedMaterial {
	private static final long serialVersionUID = 1L;

	private IMatAttrs d_attrs;
	/**
	 * The tile size defaults to 1 m by 1 m. It changes only through restoreFrom.
	 */
	private UnitDouble d_width = new UnitDouble(1.0, SI.METER);
	private UnitDouble d_height = new UnitDouble(1.0, SI.METER);
	private boolean d_visible = true;

	public Material(String name, IMatAttrs attrs) {
		super(name);
		d_attrs = attrs;
	}

	@Override
	public IMatAttrs getAttributes() {
		return d_attrs;
	}

	@Override
	public void setAttributes(IMatAttrs attrs) {
		d_attrs = attrs;
		changedEvt();
	}

	public UnitDouble getWidth() {
		return d_width;
	}

	public UnitDouble getHeight() {
		return d_height;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// Unlike setAttributes, this fires no change event.
		d_visible = visible;
	}

	@Override
	public void restoreFrom(Object obj) {
		if(!(obj instanceof Material))
			return;
		// The base state is restored first. d_visible is not copied from the source.
		super.restoreFrom(obj);
		Material m = (Material)obj;
		d_attrs = m.d_attrs;
		d_width = m.d_width;
		d_height = m.d_height;
		changedEvt();
	}
}
