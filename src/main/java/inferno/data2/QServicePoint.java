package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

public class QServicePoint implements Serializable {

	static final long serialVersionUID = 1L;

	private final String d_name;
	/** owning queue */
	private QBaseQueue d_parent;
	/** current occupant */
	private OccAgent d_curOcc;
	private TriPoint d_location;
	/** screening point is ready to check guy */
	private boolean d_ready = true;
	/** screening point is waiting for screening guy to finish */
	private boolean d_serviceWaiting = false;
	/** dist to wait in seconds (uses UnitDouble) */
	private IDistributedVal<UnitDouble> d_waitTimeDist;

	public boolean getIsOccupantWaiting() { return d_serviceWaiting; } // TODO: refactor

	private double d_waitTime = 4; // TODO: give occupant a patience stat
	/** how long the current occupant has been waiting, in sim units */
	private double d_timer = 0;

	public QServicePoint(String name, TriPoint loc, IDistributedVal<UnitDouble> dist) {
		d_name = name;
		d_location = loc;
		d_waitTimeDist = dist;
	}

	public String getName() {
		return d_name;
	}

	protected void setParent(QBaseQueue parent) {
		d_parent = parent;
	}

	public void setDistTime(IDistributedVal<UnitDouble> waitTimeDist) {
		d_waitTimeDist = waitTimeDist;
	}

	public boolean isReady() {
		return d_ready;
	}

	protected void setReady(boolean ready) {
		d_ready = ready;
	}

	public OccAgent getServicingOcc() {
		return d_curOcc;
	}

	protected void setServicingOcc(OccAgent occ) {
		d_curOcc = occ;
	}

	public double getAvgWaitTime() { // TODO: speed with caching
		double time = 1;
		if (d_waitTimeDist instanceof ICurve) {
			time = ((ICurve)d_waitTimeDist).getAvg().getValue(SI.SECOND);
		}
		else if (d_waitTimeDist instanceof IUrn) {
			double avg = 0;
			Map<UnitDouble, Double> weights = ((IUrn<UnitDouble>)d_waitTimeDist).getWeights();
			for (UnitDouble dub : weights.keySet()) {
				double val = dub.getValue(SI.SECOND);
				double weight = weights.get(dub);
				avg += val * weight;
			}
			time = avg;
		}
		return time;
	}

	private void dischargeOccupant() {
		if (d_parent.tryDischargeOccupant(d_curOcc)) {
			d_timer = 0;
			d_serviceWaiting = false;
			d_ready = true;
			d_curOcc = null;
		}
	}

	/**
	 * returns true if screener is presently checking guy
	 * @return
	 */
	public boolean isServicing() {
		return d_serviceWaiting;
	}

	public void arriveOccupant(KB kb, Occupant occ) {
		d_serviceWaiting = true;
		// pick next wait time based on some distribution
		Random rnd = kb.getTimeBasedRandom(occ, 547786162991L);
		d_waitTime = d_waitTimeDist.getValue(rnd).getValue(SI.SECOND);
	}

	public TriPoint getLocation() {
		return d_location;
	}

	public void update(KB kb, double dt) {
		if (d_serviceWaiting) {
			if (d_timer < d_waitTime) {
				d_timer += dt; // increment timer
			} else {
				// try to get guy to leave...
				dischargeOccupant();
			}
		} else if (d_curOcc != null) {
			// try to detect if guy has arrived somewhere interesting...
			if (d_curOcc.getLoc().p.distance(d_location.p) <= d_parent.getEndPointRadius(d_curOcc))
				arriveOccupant(kb, d_curOcc.getOcc());
		}
	}

	public IDistributedVal<?> getServiceTimeDistribution() {
		return d_waitTimeDist;
	}

	protected IDistributedVal<UnitDouble> getWaitTimeDist() {
		return d_waitTimeDist;
	}
}
