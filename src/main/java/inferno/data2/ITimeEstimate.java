package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** 
 * Estimate of the time at which an event occurs, computed from the model and the current time.
 */
public interface ITimeEstimate {
	public static final ITimeEstimate FOREVER = new Forever();

	double getTime(KB kb, OccAgent agent);

	/** Returns true if the definition of the time estimate fully accounts for the occ moving in space; that is,
	 * was anything going to move (open door, etc), the time estimate would reflect that adequately.
	 * Returns false otherwise.
	 */
	boolean isPhysicallyClosed();

	public static class Forever implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 5305759104951693646L;

		@Override
		public double getTime(KB kb, OccAgent agent) {
			return Double.POSITIVE_INFINITY;
		}

		@Override
		public boolean isPhysicallyClosed() { return true; }
	}

	public static class Specific implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 852920724311182539L;

		private double d_t;

		public Specific(double t) {
			d_t = t;
		}

		@Override
		public double getTime(KB kb, OccAgent agent) {
			return d_t;
		}

		@Override
		public boolean isPhysicallyClosed() { return true; }
	}

	public static class Offset implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 6805030393164715309L;

		public final double tOffset;

		public Offset(double tOffset) {
			this.tOffset = tOffset;
		}

		@Override
		public double getTime(KB kb, OccAgent agent) {
			return kb.getCurrentSimTime() + tOffset;
		}

		@Override
		public boolean isPhysicallyClosed() { return true; }
	}
	
	public static class FutureFixed implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 6154327557142381406L;
		
		private ITimeEstimate d_beforeFixed;
		private double d_dtPlus;
		
		public FutureFixed(ITimeEstimate beforeFixed, double dtPlus) {
			d_beforeFixed = beforeFixed;
			d_dtPlus = dtPlus;
		}

		@Override
		public double getTime(KB kb, OccAgent agent) {
			// get time before the future fixed time event
			double dtBefore = 0;
			if (d_beforeFixed != null) {
				dtBefore = Math.max(0, d_beforeFixed.getTime(kb, agent) - kb.getCurrentSimTime());
			}
			
			return kb.getCurrentSimTime() + dtBefore + d_dtPlus;
		}

		@Override
		public boolean isPhysicallyClosed() { return true; }
	}
	
	/** Time estimate depending on whether the agent's formation fits into the pickup node's remaining capacity. */
	public static class VariableOccSize implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 1L;

		private DoorQueue d_doorQueue;
		private ANode d_pickupNode;
		private int d_nominalLoad;
		
		/**
		 * @param pickupNode The node we guess from determining how occupied the pickup zone will be. 
		 * @param nominalLoad The nominal load for the given node, how many occs are considered "usual affordance".
		 * @param doorQueue The door queue; formations with a free pass through it don't wait.
		 */
		public VariableOccSize(ANode pickupNode, int nominalLoad, DoorQueue doorQueue) {
			d_pickupNode = pickupNode;
			d_doorQueue = doorQueue;
			d_nominalLoad = nominalLoad;
		}

		@Override
		public double getTime(KB kb, OccAgent agent) {
			IFormationLeaderAgent formationLeader = agent.getOcc().formationLeader;
			if (formationLeader != null && formationLeader.isFreePassDoor(d_doorQueue)) {
				// we are past this queue - done waiting
				return 0;
			}

			// if no leader, we can safely assume we are not a formation, other than at the very time of our own formation
			int correspondingOccCount = agent.getCorrespondingOccCount();
			if (formationLeader == null && correspondingOccCount == 1) {
				// special handling for single occ
				return 0;
			}

			int curOccCount = d_pickupNode.getCorrespondingNumOccupants() + d_pickupNode.getEnteringCount();

			// account for the fact that formation occs who are in the queue are about to move into pickup zone
			int formationOccsInside = 0;
			List<OccAgent> formation = (formationLeader != null) ?
				formationLeader.getFormation() :
				Collections.singletonList(agent);
			for (OccAgent member : formation) {
				if (d_pickupNode.getEnteringAgents().contains(member)) {
					formationOccsInside += member.getCorrespondingOccCount();
				}
			}

			double maxAvailableOccCount = d_nominalLoad - curOccCount + formationOccsInside;

			// is the intended formation too big to ever fit? (if so, will never evacuate)
			int formationCorrespondingOccCount = (formationLeader != null) ?
				formationLeader.getFormationCorrespondingOccCount() :
				agent.getCorrespondingOccCount();
			if (formationCorrespondingOccCount > d_nominalLoad) {
				return Double.POSITIVE_INFINITY;
			}

			if ((formationCorrespondingOccCount - formationOccsInside) > maxAvailableOccCount) {
				// we don't have room, stall here
				return kb.getCurrentSimTime() + 2e6;
			} else {
				return 0;
			}
		}

		@Override
		public boolean isPhysicallyClosed() { return false; }
	}
}
