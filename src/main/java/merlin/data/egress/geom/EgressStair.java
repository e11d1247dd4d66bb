/*
 * Models a stair as a corridor with step dimensions and an optional escalator mode with a
 * direction. The escalator flag and direction always change together through setEscalator. The
 * generic property accessors and restoreFrom both go through that method, so a change is reported
 * only when a value differs.
 */
package merlin.data.egress.geom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** A stair; as an escalator it moves up, down, or is stopped (no orientation). */
public class EgressStair extends EgressCorridor {
	private static final long serialVersionUID = 1L;

	/** Which way an escalator moves. */
	public enum Orient { NONE, UP, DOWN }

	/**
	 * Property keys are matched by identity in getProperty and setProperty, so callers must pass
	 * these constant objects themselves; an equal string does not match.
	 */
	public static final Object PROP_ESCALATOR = "EgressStair.ESCALATOR";
	public static final Object PROP_ORIENT = "EgressStair.ORIENT";

	private UnitDouble d_treadRise = new UnitDouble(0.1778, SI.METER);
	private UnitDouble d_treadRun = new UnitDouble(0.2794, SI.METER);
	private boolean d_escalator;
	private Orient d_orient = Orient.NONE;

	public EgressStair(String name) {
		super(name);
	}

	/** The height of a step. */
	public UnitDouble getTreadRise() {
		return d_treadRise;
	}

	/** The depth of a step. */
	public UnitDouble getTreadRun() {
		return d_treadRun;
	}

	public boolean isEscalator() {
		return d_escalator;
	}

	/**
	 * Direction counts only while the stair is an escalator: a stored UP with the escalator flag
	 * false still gives false.
	 */
	public boolean isOrientedUp() {
		return d_escalator && d_orient == Orient.UP;
	}

	public boolean isOrientedDown() {
		return d_escalator && d_orient == Orient.DOWN;
	}

	public void setEscalator(boolean escalator, Orient orient) {
		// Both values go through one call and one change report under PROP_ESCALATOR, even when
		// only the direction differs; nothing is reported when neither differs.
		if (d_escalator != escalator || d_orient != orient) {
			d_escalator = escalator;
			d_orient = orient;
			changedEvt(PROP_ESCALATOR);
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == PROP_ESCALATOR)
			return d_escalator;
		if (property == PROP_ORIENT)
			return d_orient;
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_ESCALATOR)
			setEscalator((Boolean) value, d_orient);
		else if (property == PROP_ORIENT)
			setEscalator(d_escalator, (Orient) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		if (obj instanceof EgressStair)
			setEscalator(((EgressStair) obj).d_escalator, ((EgressStair) obj).d_orient);
	}
}
