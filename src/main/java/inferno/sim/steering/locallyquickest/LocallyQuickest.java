package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.ITimeEstimate;
import inferno.data2.TriEdge;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.PathChange;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.Shortest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Locally quickest planning: in the current room, every local target (the goal itself if it is in
 * the room, else each door out of it) is priced by the time to walk to it, the expected wait there
 * (door queues, closed doors) and the time to walk on from it to the global target. The quickest is
 * taken, and only given up for one clearly quicker, so agents spread over doors as queues grow.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;
	/** Interval between re-evaluations of the choice (s). */
	private static final double EVAL_INTERVAL = 1.0;
	/** A new target must be quicker by this much (s) plus SWITCH_FRACTION of the current time. */
	private static final double SWITCH_TIME = 1.0;
	private static final double SWITCH_FRACTION = 0.1;

	public enum AdditionalTimeEstType { NONE, TRANSPORT_DOOR }

	/** A local path: to the local target, continued (for doors) by the tail to the global target. */
	public static class LQuickPath implements Serializable {
		private static final long serialVersionUID = 1L;
		public final IPath path;
		public final List<TriEdge> edges;
		public final Estimate.DoorToGoalValue tail;

		public LQuickPath(IPath path, List<TriEdge> edges, Estimate.DoorToGoalValue tail) {
			this.path = path;
			this.edges = edges;
			this.tail = tail;
		}
	}

	/** Straight-line estimate of a local target and its tail to the global target. */
	public static class TargetEval implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double pathLenEst;
		public final Estimate.DoorToGoalValue tail;

		public TargetEval(double pathLenEst, Estimate.DoorToGoalValue tail) {
			this.pathLenEst = pathLenEst;
			this.tail = tail;
		}

		public double getTailDist() {
			return tail == null ? 0 : tail.dist;
		}

		public double getTailTime(KB kb, OccAgent agent) {
			return getTailDist() / agent.getOcc().maxVel;
		}
	}

	/** The global target a local target serves, with the local path found to it. */
	public static class TargetInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public final IGlobalTarget target;
		public final LQuickPath path;

		public TargetInfo(IGlobalTarget target, LQuickPath path) {
			this.target = target;
			this.path = path;
		}
	}

	/** The local part of a target's time: waiting at it and walking to it (s). */
	public static class LocalTimeEst implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double queueTime;
		public final double travelTime;
		/** Extra wait at a transport door (elevator) already inside queueTime. */
		public final double transportTime;

		public LocalTimeEst(double queueTime, double travelTime, double transportTime) {
			this.queueTime = queueTime;
			this.travelTime = travelTime;
			this.transportTime = transportTime;
		}

		/** (queue time, travel time); NONE leaves out the transport door part of the wait. */
		public Pair<Double, Double> getLocalTimeEstimate(AdditionalTimeEstType type) {
			return new Pair<>(type == AdditionalTimeEstType.NONE ? queueTime - transportTime : queueTime, travelTime);
		}

		public double getTotalTimeEst(AdditionalTimeEstType type) {
			Pair<Double, Double> t = getLocalTimeEstimate(type);
			return t.v1 + t.v2;
		}
	}

	/** The full estimate of one local target. */
	public static class TargetCostComparer implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ILocalTarget target;
		public final TargetEval targetEval;
		public final LocalTimeEst localTimeEst;
		public final double localDist;

		public TargetCostComparer(ILocalTarget target, TargetEval targetEval, LocalTimeEst localTimeEst, double localDist) {
			this.target = target;
			this.targetEval = targetEval;
			this.localTimeEst = localTimeEst;
			this.localDist = localDist;
		}

		public double getTotalTime(KB kb, OccAgent agent) {
			return localTimeEst.getTotalTimeEst(AdditionalTimeEstType.TRANSPORT_DOOR) + targetEval.getTailTime(kb, agent);
		}

		/**
		 * Time advantage (s) of this target over the other one, after the switch margin when the other
		 * one is the current choice: positive means this one is preferred.
		 */
		public double compareTo(KB kb, OccAgent agent, ILocalTarget best, TargetCostComparer other) {
			double mine = getTotalTime(kb, agent), theirs = other.getTotalTime(kb, agent);
			if (other.target.equals(best))
				theirs -= SWITCH_TIME + SWITCH_FRACTION * theirs;
			return theirs - mine;
		}
	}

	private final IGlobalTarget d_target;
	private final LocalTimeEstimate d_estimator;
	private transient KB d_kb;
	private ANode d_room;
	private ILocalTarget d_chosen;
	private double d_tChosen = Double.POSITIVE_INFINITY;
	private double d_tEval = Double.NEGATIVE_INFINITY;
	private LQuickPath d_path;
	private DoorQueueEstimate.OccQueue d_queue;
	private boolean d_changed = true;
	private Predicate<WingedEdge> d_edgeFilter = Filters.acceptAll();

	public LocallyQuickest(OccAgent agent, LocalTimeEstimate estimator, IGlobalTarget target) {
		d_target = target;
		d_estimator = estimator;
	}

	@Override
	public boolean update(KB kb, OccAgent occ, boolean isDirty) {
		d_kb = kb;
		int targetChanges = d_target.update(kb, occ);
		ANode room = occ.getOcc().curNode;
		boolean reeval = isDirty || targetChanges != 0 || room != d_room || d_path == null
				|| kb.getCurrentSimTime() - d_tEval >= EVAL_INTERVAL;
		if (reeval)
			evaluate(kb, occ, isDirty || targetChanges != 0 || room != d_room);
		// a moved target keeps its local target but needs the new path to where it is now
		boolean changed = d_changed || isDirty || targetChanges != 0;
		d_changed = false;
		return changed;
	}

	@Override
	public IPath getPath(KB kb, OccAgent occ, boolean isDirty) {
		d_kb = kb;
		if (d_path == null || (isDirty && d_tEval < kb.getCurrentSimTime()))
			evaluate(kb, occ, true);
		d_changed = false;
		return d_path != null ? d_path.path : null;
	}

	/** Prices every local target and takes the quickest (keeping the current one unless clearly beaten). */
	private void evaluate(KB kb, OccAgent occ, boolean force) {
		d_tEval = kb.getCurrentSimTime();
		ANode room = occ.getOcc().curNode;
		if (room != d_room) {
			d_room = room;
			d_chosen = null;
			d_estimator.clearAllMemory();
		}
		Predicate<PathChange> pathFilter = Shortest.getPathFilter(kb, occ, false);
		List<ILocalTarget> locals = new ArrayList<>(d_target.getLocalTargets(kb, occ, room));
		if (locals.isEmpty()) {
			for (ANode door : room.getDoors()) {
				if (!door.isPhysicallyClosed() || door.getNextOpenTimeEst() != ITimeEstimate.FOREVER)
					locals.add(new LocalDoorTarget(door, room));
			}
		}
		d_estimator.updateEstimates(kb, locals);

		// cheap lower bounds first, so real paths are only found for targets that can still win
		Map<ILocalTarget, TargetEval> evals = new HashMap<>();
		List<ILocalTarget> order = new ArrayList<>();
		double v = Math.max(occ.getOcc().maxVel, 1e-6);
		for (ILocalTarget t : locals) {
			Estimate.DoorToGoalValue tail = null;
			if (t instanceof LocalDoorTarget) {
				try {
					tail = d_target.getDistFromLocalTarget(kb, occ, (LocalDoorTarget) t, room).get();
				} catch (InterruptedException | ExecutionException e) {
					throw new RuntimeException(e);
				}
				if (!tail.isReachable())
					continue;
			}
			evals.put(t, new TargetEval(t.getNaiveDistanceVec(kb, occ, room).length(), tail));
			order.add(t);
		}
		order.sort((a, b) -> Double.compare(evals.get(a).pathLenEst + evals.get(a).getTailDist(), evals.get(b).pathLenEst + evals.get(b).getTailDist()));

		List<TargetCostComparer> costs = new ArrayList<>();
		Map<ILocalTarget, TargetInfo> infos = new HashMap<>();
		TargetCostComparer best = null, current = null;
		double bestTime = Double.POSITIVE_INFINITY;
		for (ILocalTarget t : order) {
			TargetEval eval = evals.get(t);
			if ((eval.pathLenEst + eval.getTailDist()) / v > bestTime && !t.equals(d_chosen))
				continue; // cannot be quicker even without any wait
			LQuickPath lqp = t.getLocalPath(kb, occ, pathFilter, d_target, eval.tail);
			if (lqp == null)
				continue;
			infos.put(t, new TargetInfo(d_target, lqp));
			double localDist = lqp.path instanceof PartialPath ? ((PartialPath) lqp.path).getLocalDist() : lqp.path.length(false);
			double travel = t.getLocalTravelTimeEstimate(kb, occ, d_estimator, localDist);
			double delay = t.getLocalDelayEstimate(kb, occ, d_estimator, t.equals(d_chosen) ? d_tChosen : Double.POSITIVE_INFINITY, localDist, eval.tail);
			double transport = t instanceof LocalDoorTarget && ((LocalDoorTarget) t).door.isTransportDoor() ? delay : 0;
			TargetCostComparer tcc = new TargetCostComparer(t, eval, new LocalTimeEst(delay, travel, transport), localDist);
			costs.add(tcc);
			double time = tcc.getTotalTime(kb, occ);
			if (t.equals(d_chosen))
				current = tcc;
			if (time < bestTime) {
				bestTime = time;
				best = tcc;
			}
		}

		if (current != null && best != null && best != current && !force && best.compareTo(kb, occ, d_chosen, current) <= 0)
			best = current; // not clearly quicker: stay with the current choice
		choose(kb, occ, best, infos);

		if (kb.isDebugging()) {
			kb.getProps().setDbg(occ.getOcc(), "LOCQUICKEST_TARGETCOSTS", new ArrayList<>(costs));
			kb.getProps().setDbg(occ.getOcc(), "LOCQUICKEST_TARGETINFO", new HashMap<>(infos));
			kb.getProps().setDbg(occ.getOcc(), "LOCQUICKEST_TARGETEVALS", new HashMap<>(evals));
			kb.getProps().setDbg(occ.getOcc(), "LOCQUICKEST_BEST", best != null ? (Serializable) best.target : null);
		}
	}

	private void choose(KB kb, OccAgent occ, TargetCostComparer best, Map<ILocalTarget, TargetInfo> infos) {
		ILocalTarget chosen = best != null ? best.target : null;
		LQuickPath path = chosen != null ? infos.get(chosen).path : null;
		if (chosen == null || !chosen.equals(d_chosen)) {
			d_tChosen = kb.getCurrentSimTime();
			if (d_queue != null)
				d_queue.remove(occ);
			d_queue = null;
			d_changed = true;
		}
		d_chosen = chosen;
		d_path = path;
		if (chosen instanceof LocalDoorTarget) {
			LocalDoorTarget door = (LocalDoorTarget) chosen;
			d_queue = kb.getPathEstimates().getQueue(door.door).getQueue(door.dir);
			d_queue.update(kb, occ, best.localDist);
		}
		d_edgeFilter = path != null ? Shortest.createEdgeFilter(kb, occ, path.edges) : Filters.acceptAll();
	}

	@Override
	public IStatus getStatus(KB kb, OccAgent occ) {
		return null;
	}

	@Override
	public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
		if (d_kb != null)
			d_kb.getPathEstimates().getQueue(door.getNode()).crossed(d_kb, occ);
		d_queue = null;
		d_path = null; // new room: plan again
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent occ) {
		return d_edgeFilter;
	}

	@Override
	public void setRoom(ANode room, OccAgent occ) {
		d_room = null;
		d_path = null;
	}
}
