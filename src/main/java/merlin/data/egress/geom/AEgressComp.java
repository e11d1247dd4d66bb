/*
 * Holds the display and state settings that egress components share: color, opacity, and the
 * enabled and visible flags. Each setter changes its field only when the value differs, then fires
 * a change event keyed by the property. The generic getProperty and setProperty route these keys
 * to the fields and pass all other keys to the superclass. Visibility is derived from both flags.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;

import thunderheadeng.util.theUtil;

/** Base of the egress components: name, color, opacity, enabled and visible flags. */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Each new component gets its own random light color.
	 */
	private Color d_color = theUtil.newRandomLightColor();
	private float d_opacity = 1f;
	private boolean d_enabled = true;
	private boolean d_visible = true;

	protected AEgressComp(String name) {
		super(name);
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		if (!Objects.equals(d_color, color)) {
			d_color = color;
			changedEvt(MerlinData.COLOR);
		}
	}

	public float getOpacity() {
		return d_opacity;
	}

	public void setOpacity(float opacity) {
		if (d_opacity != opacity) {
			d_opacity = opacity;
			changedEvt(MerlinData.OPACITY);
		}
	}

	@Override
	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (d_enabled != enabled) {
			d_enabled = enabled;
			// Also fires VISIBILITY, because isVisible depends on this flag, and TOPOLOGY.
			changedEvt(MerlinData.ENABLED, MerlinData.VISIBILITY, MerlinData.TOPOLOGY);
		}
	}

	@Override
	public boolean isVisible() {
		// A disabled component reports itself invisible even when its own visible flag is set.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.COLOR)
			return d_color;
		// Opacity travels wrapped in an Opacity, and setProperty reads it back through IOpacity,
		// so callers must pass that type.
		if (property == MerlinData.OPACITY)
			return new Opacity(d_opacity);
		if (property == MerlinData.ENABLED)
			return d_enabled;
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == MerlinData.COLOR)
			setColor((Color) value);
		else if (property == MerlinData.OPACITY)
			setOpacity(((IOpacity) value).getValue());
		else if (property == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else if (property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof AEgressComp))
			return;
		AEgressComp c = (AEgressComp) obj;
		// Updates are paused so that the events from the superclass and from the four setters
		// below are held until resumeUpdates. A source that is not an AEgressComp is ignored.
		pauseUpdates();
		super.restoreFrom(obj);
		setColor(c.d_color);
		setOpacity(c.d_opacity);
		setEnabled(c.d_enabled);
		setVisible(c.d_visible);
		resumeUpdates();
	}
}
