package inferno.data2;

import java.io.Serializable;

/** One stop of an elevator: the room occupants are picked up from and the times of serving it. */
public class ElevatorLevel implements Serializable {

	static final long serialVersionUID = 1L;

	/** floor index */
	public final int levelId;
	public final ANode pickupNode;
	public final double openTime;
	public final double closeTime;
	/** travel time from the discharge level to this level, and back */
	private final double d_pickupTime, d_dischargeTime;
	/** earliest time the elevator serves this level */
	public final double tFirstAvailable;
	private final boolean d_enabled;

	public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double pickupTime,
			double dischargeTime, double tFirstAvailable, boolean enabled) {
		this.levelId = levelId;
		this.pickupNode = pickupNode;
		this.openTime = openTime;
		this.closeTime = closeTime;
		d_pickupTime = pickupTime;
		d_dischargeTime = dischargeTime;
		this.tFirstAvailable = tFirstAvailable;
		d_enabled = enabled;
	}

	public double getPickupTime() {
		return d_pickupTime;
	}

	public double getDischargeTime() {
		return d_dischargeTime;
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	/** time for an elevator at the target level to come here and load (travel and doors) */
	public double getPickupTimeTot(ElevatorLevel target) {
		return (target == this ? 0 : d_pickupTime) + openTime + closeTime;
	}

	/** time for an elevator loaded here to reach the target level and unload */
	public double getDischargeTimeTot(ElevatorLevel target) {
		return (target == this ? 0 : d_dischargeTime) + target.openTime + target.closeTime;
	}

	@Override
	public String toString() {
		return "ElevatorLevel[" + levelId + ", " + pickupNode + "]";
	}
}
