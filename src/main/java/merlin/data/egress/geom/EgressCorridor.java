package merlin.data.egress.geom;

import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** A ramp or corridor; as a moving walkway it carries occupants at its speed. */
public class EgressCorridor extends EgressRoom {
	private static final long serialVersionUID = 1L;

	public static final Object PROP_MOVING_WALKWAY = "EgressCorridor.MOVING_WALKWAY";
	public static final Object PROP_SPEED = "EgressCorridor.SPEED";
	/** Door width value meaning "as wide as the stair or ramp" when creating one. */
	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(-1, SI.METER);

	private boolean d_movingWalkway;
	/** Speed of the moving walkway, null when not moving. */
	private UnitDouble d_speed;

	public EgressCorridor(String name) {
		super(name);
	}

	public boolean isMovingWalkway() {
		return d_movingWalkway;
	}

	public UnitDouble getSpeed() {
		return d_speed;
	}

	public void setMovingWalkway(boolean moving, UnitDouble speed) {
		if (d_movingWalkway != moving || !Objects.equals(d_speed, speed)) {
			d_movingWalkway = moving;
			d_speed = speed;
			changedEvt(PROP_MOVING_WALKWAY);
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == PROP_MOVING_WALKWAY)
			return d_movingWalkway;
		if (property == PROP_SPEED)
			return d_speed;
		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == PROP_MOVING_WALKWAY)
			setMovingWalkway((Boolean) value, d_speed);
		else if (property == PROP_SPEED)
			setMovingWalkway(d_movingWalkway, (UnitDouble) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		if (obj instanceof EgressCorridor)
			setMovingWalkway(((EgressCorridor) obj).d_movingWalkway, ((EgressCorridor) obj).d_speed);
	}
}
