package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Estimated queues at a door, one per crossing direction: the agents that chose the door, sorted by
 * their distance to it, and the measured flow through it.
 */
public class DoorQueueEstimate implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Time window over which the actual flowrate is measured (s). */
	private static final double FLOW_WINDOW = 10;

	public final ANode door;
	private final KB d_kb;
	private final OccQueue d_pos = new OccQueue(DoorDir.POSITIVE);
	private final OccQueue d_neg = new OccQueue(DoorDir.NEGATIVE);

	public DoorQueueEstimate(KB kb, ANode door) {
		d_kb = kb;
		this.door = door;
	}

	public OccQueue getQueue(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? d_pos : d_neg;
	}

	/** Notes that the agent crossed the door, in the direction it was queued for. */
	public void crossed(KB kb, OccAgent occ) {
		if (!d_pos.crossed(kb, occ))
			d_neg.crossed(kb, occ);
	}

	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		public final OccAgent occ;
		public final double dist;

		public Entry(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}
	}

	/** Flowrates through the door in one direction (pers/s). */
	public static class Flowrate implements Serializable {
		private static final long serialVersionUID = 1L;
		private final double d_nominal, d_actual;

		public Flowrate(double nominal, double actual) {
			d_nominal = nominal;
			d_actual = actual;
		}

		public double getNominal() { return d_nominal; }
		public double getActual() { return d_actual; }
		/** The better of the measured and the nominal flowrate. */
		public double getOptimistic() { return Math.max(d_actual, d_nominal); }
	}

	public class OccQueue implements Serializable {
		private static final long serialVersionUID = 1L;
		private final DoorDir d_dir;
		private final List<Entry> d_entries = new ArrayList<>();
		private final ArrayDeque<Double> d_crossTimes = new ArrayDeque<>();

		OccQueue(DoorDir dir) {
			d_dir = dir;
		}

		/** Registers (or moves) an agent heading through the door at the given distance from it. */
		public synchronized void update(KB kb, OccAgent occ, double dist) {
			d_entries.removeIf(e -> e.occ == occ || e.occ.isDone());
			int ix = findIndex(dist);
			d_entries.add(ix >= 0 ? ix : -ix - 1, new Entry(occ, dist));
		}

		public synchronized boolean remove(OccAgent occ) {
			return d_entries.removeIf(e -> e.occ == occ);
		}

		/** Counts the agent's crossing if it was queued here; returns whether it was. */
		synchronized boolean crossed(KB kb, OccAgent occ) {
			if (!remove(occ))
				return false;
			d_crossTimes.addLast(kb.getCurrentSimTime());
			return true;
		}

		/** Current flowrates: the door's nominal one (read afresh, it follows the door's state) and the measured one. */
		public synchronized Flowrate getFlowrate() {
			double t = d_kb.getCurrentSimTime();
			while (!d_crossTimes.isEmpty() && d_crossTimes.peekFirst() < t - FLOW_WINDOW)
				d_crossTimes.pollFirst();
			double actual = 0;
			if (d_crossTimes.size() >= 2) {
				double span = Math.max(t - d_crossTimes.peekFirst(), d_crossTimes.peekLast() - d_crossTimes.peekFirst());
				actual = span > 0 ? (d_crossTimes.size() - 1) / span : 0;
			}
			return new Flowrate(door.doorQueue.getNominalFlowrate(d_kb, d_dir), actual);
		}

		/** Binary search by distance: index of an equal distance or -(insertion point)-1. */
		private int findIndex(double dist) {
			int lo = 0, hi = d_entries.size() - 1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				double d = d_entries.get(mid).dist;
				if (d < dist)
					lo = mid + 1;
				else if (d > dist)
					hi = mid - 1;
				else
					return mid;
			}
			return -(lo + 1);
		}

		/**
		 * Number of queued agents ahead of the agent if it is in the queue; otherwise -(n)-1 where n is
		 * the number of agents closer to the door than dist.
		 */
		public synchronized int getQueuePosition(OccAgent agent, double dist) {
			for (int i = 0; i < d_entries.size(); i++) {
				if (d_entries.get(i).occ == agent)
					return i;
			}
			int ix = findIndex(dist);
			if (ix >= 0) {
				while (ix < d_entries.size() && d_entries.get(ix).dist <= dist)
					ix++;
				return -ix - 1;
			}
			return ix;
		}

		/** Index of the first agent actually waiting in the queue, or -1. */
		public synchronized int getQueueBegin() {
			for (int i = 0; i < d_entries.size(); i++) {
				if (d_entries.get(i).occ.isWaiting(d_kb))
					return i;
			}
			return -1;
		}

		public synchronized int size() {
			return d_entries.size();
		}

		public synchronized Entry get(int ix) {
			return d_entries.get(ix);
		}

		synchronized boolean contains(OccAgent occ) {
			for (Entry e : d_entries) {
				if (e.occ == occ)
					return true;
			}
			return false;
		}

		/** Whether the agent is waiting in a queue of the door. */
		public static boolean isQueuing(KB kb, OccAgent agent, ANode door) {
			if (!agent.isWaiting(kb))
				return false;
			DoorQueueEstimate dq = kb.getPathEstimates().getQueue(door);
			return dq.d_pos.contains(agent) || dq.d_neg.contains(agent);
		}
	}
}
