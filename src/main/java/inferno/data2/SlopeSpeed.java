package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class SlopeSpeed implements Serializable {
	static final long serialVersionUID = 1L;
	public final IFunction1d upSpeed;
	public final IFunction1d upFundamental;
	public final IFunction1d downSpeed;
	public final IFunction1d downFundamental;
	public SlopeSpeed(
			IFunction1d upSpeed,
			IFunction1d upFundamental,
			IFunction1d downSpeed,
			IFunction1d downFundamental
	) {
		this.upFundamental = upFundamental;
		this.upSpeed = upSpeed;
		this.downFundamental = downFundamental;
		this.downSpeed = downSpeed;
	}
	@Override
	public int hashCode() {
		return 0xF1238FA ^ Objects.hash(upSpeed, upFundamental, downSpeed, downFundamental);
	}
	@Override
	public boolean equals(Object obj) {
		return (obj == this)
			|| (obj instanceof SlopeSpeed
				&& ((SlopeSpeed)obj).upSpeed.equals(upSpeed)
				&& ((SlopeSpeed)obj).downSpeed.equals(downSpeed)
				&& ((SlopeSpeed)obj).upFundamental.equals(upFundamental)
				&& ((SlopeSpeed)obj).downFundamental.equals(downFundamental)
			);
	}
	/** returns true if the speed values are identical regardless of slope */
	public boolean isUniform() {
		return (upSpeed == downSpeed) && (upFundamental == downFundamental);
	}
	/**
	 * get step direction
	 * @param tri in mesh
	 * @param travelDir direction of travel, or null to use occupant velocity (or orientation if not moving)
	 * @return StepDir rep
	 */
	public StepDir getStepDir(Occupant occ, Tri tri, Vector3d travelDir) {
		if (isUniform()) { return StepDir.UP; }
		travelDir = getTravelDir(occ, travelDir);
		final Vector3d triNormal = tri.normal;
		final double dot = travelDir.x*triNormal.x + travelDir.y*triNormal.y;
		return theUtil.le0(dot, 1e-6) ? StepDir.UP : StepDir.DOWN;
	}
	/**
	 * gets the slope speed factor for the slope of the given triangle and step direction.
	 * @param tri
	 * @param sdir
	 * @return speed factor
	 */
	public double getSlopeSpeedFactor(Occupant occ, Tri tri, StepDir sdir) {
		final double slope = KnownFuncs.getTerrainSlope(tri);
		return getSlopeSpeedFactor(occ, slope, sdir);
	}
	/**
	 * gets the slope speed factor for the given slope and step direction.
	 * @param occ
	 * @param slope
	 * @param sdir
	 * @return speed factor
	 */
	public double getSlopeSpeedFactor(Occupant occ, double slope, StepDir sdir) {
		final IFunction1d frac = (sdir == StepDir.UP) ? upSpeed : downSpeed;
		return KnownFuncs.getSlopedSpeedFactor(frac, slope);
	}
	public double getFundamentalSpeedFactor(Occupant occ, StepDir sdir, double density) {
		final IFunction1d frac = (sdir == StepDir.UP) ? upFundamental : downFundamental;
		return frac.get(density);
	}
	private static Vector3d getTravelDir(Occupant occ, Vector3d dir) {
		if (dir != null) { return dir; }
		if (occ.vel.lengthSquared() > 0) {
			return occ.vel;
		}
		return occ.orient;
	}
}
