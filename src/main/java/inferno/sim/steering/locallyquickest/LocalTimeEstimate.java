package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IElevator;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public abstract class LocalTimeEstimate implements Serializable {
	private static final long serialVersionUID = -7639555888009837113L;

	/** Gets the estimate of the travel time for the given Occ to go the given distance (input) */ 
	public abstract double getTravelTime(KB kb, OccAgent agent, double localDist);

	/** Gets the estimate of the time to cross the given door */
	public abstract double getCrossTime(KB kb, OccAgent agent, ANode localDoor, DoorDir dir, double localDist, double maxTime, double tCurrQueueChosen, double tFlowrateMemory);
	 
	/** Clears the memory of the flowrate estimate */ 
	public abstract void clearMemory(ANode localDoor, DoorDir dir);
	public abstract void clearAllMemory();
	
	/** Updates the given estimates based on the current environment */
	public abstract void updateEstimates(KB kb, Collection<? extends ILocalTarget> allTargets);

	
	/** This estimates the local path time by summing the door queue/1meter time and the dist/1m time.  */
	public static class QueueSizes extends LocalTimeEstimate {
		private static final long serialVersionUID = 2393774088912982239L;
		
		private Map<Pair<ANode, DoorDir>, Pair<Double, Integer>> d_flowrateMem = new HashMap<Pair<ANode, DoorDir>, Pair<Double, Integer>>(); // <flowrate, queue size>
		private static final double CACHE_UPDATE_INTERVAL = 5; // refresh cache every 5 seconds
		private double d_flowrateMemLastUpdate = 0.0;
		
		public QueueSizes() {}
		
		@Override
		public void clearAllMemory() {
			d_flowrateMem = new HashMap<Pair<ANode, DoorDir>, Pair<Double, Integer>>();
		}
		
		@Override
		public void clearMemory(ANode localDoor, DoorDir dir) {
			d_flowrateMem.remove(new Pair<ANode, DoorDir>(localDoor, dir));
		}
		
		@Override
		public double getTravelTime(KB kb, OccAgent agent, double localDist) {
			if (kb.getParams().reactive_steering) {
				return localDist / agent.getOcc().maxVel;
			}
			else {
				Occupant occ = agent.getOcc();
				ANode thisRoom = occ.curNode;
				double roomDensity = thisRoom.getCorrespondingNumOccupants() / thisRoom.getArea(); 
				double localVel = OccAgent.getMaxVel(kb, occ, roomDensity, null);
				return localDist / localVel;
			}
		}
		
		@Override
		public double getCrossTime(KB kb, OccAgent agent, ANode localDoor, DoorDir dir, double localDist, double maxTime, double tCurrQueueChosen, double tFlowrateMemory) {
			double closedTime = getClosedTime(kb, localDoor, dir, agent, localDist);
			if (Double.isInfinite(closedTime)) {
				return closedTime;
			}
			
			int waitFor = kb.getPathEstimates().getQueue(localDoor).getQueue(dir).getQueuePosition(agent, localDist);
			if (waitFor < 0) {
				waitFor = -waitFor - 1;
			}
			
			if (kb.getParams().reactive_steering) {
				return getLocalPathTimeSteering(kb, agent, localDoor, dir, closedTime, localDist, maxTime, waitFor, tCurrQueueChosen, tFlowrateMemory);
			}
			else {
				return getLocalPathTimeSFPE(kb, agent, localDoor, dir, closedTime, localDist, maxTime, waitFor);
			}
		}
		
		public double getLocalPathTimeSteering(KB kb, OccAgent agent, ANode localDoor, DoorDir dir, double closedTime, double localDist, double maxTime, int waitFor, double tCurrQueueChosen, double tFlowrateMemory) {
			double tInQueue = 0.0;
			
			// Determine the flowrate memory to use
			DoorQueueEstimate dq = kb.getPathEstimates().getQueue(localDoor);
			DoorQueueEstimate.OccQueue queue = dq.getQueue(dir);
			boolean inQueue = !Double.isInfinite(tCurrQueueChosen);
			
			int queueBegin = queue.getQueueBegin();
			boolean waiting =  DoorQueueEstimate.OccQueue.isQueuing(kb, agent, localDoor);
			
			if (inQueue && waiting) {
				// Select the closest queue entry
				if (queueBegin == -1 || waitFor < queueBegin) {
					queueBegin = waitFor;
				}
			}
			
			FlowrateEval eval = evalFlowrate(kb, localDoor, dir, agent, inQueue, queueBegin, waitFor);
			double flowrate = 0.0;
			
			if (queueBegin != -1 && waitFor >= queueBegin) {
				// Queue is queued at, include self in queue flowrate
				flowrate = (closedTime == 0.0) ? getFlowratePotential(kb, localDoor, queue, agent, eval.minFlowrate, eval.maxFlowrate) : eval.maxFlowrate;
				
				int numQueued = waitFor;
				if (eval.includeSelf) {
					numQueued += 1;
				}
				
				tInQueue = (flowrate == 0.0) ? Double.POSITIVE_INFINITY : (numQueued)/flowrate;
			}
			else {
				if (eval.maxFlowrate == 0.0) {
					// No flow possible through the door
					tInQueue = Double.POSITIVE_INFINITY;
				}
				else {
					// Queue is not queued at, use projected values. 
					flowrate = eval.maxFlowrate;
					if (!inQueue) {
						// Assume we don't enter queue, so use the most recent, non-closed flowrate memory value 
						Pair<Double, Integer> mem = d_flowrateMem.get(new Pair<ANode, DoorDir>(localDoor, dir));
						if (mem != null && mem.v1 != null) {
							flowrate = mem.v1;
						}
					}
					
					int numQueued = waitFor;
					if (eval.includeSelf) {
						numQueued += 1;
					}
					
					tInQueue = (flowrate == 0.0) ? Double.POSITIVE_INFINITY : (numQueued)/flowrate;
				}
			}
			
			// Update the flowrate for this door
			if (!localDoor.isClosed(kb, agent)) {
				d_flowrateMem.put(new Pair<ANode, DoorDir>(localDoor, dir), new Pair<Double, Integer>(flowrate, waitFor));
				
				// Update the opposite door direction
				DoorQueueEstimate.OccQueue oppositeQueue = dq.getQueue(dir.opposite());
				if (oppositeQueue.size() > 0) {
					d_flowrateMem.put(new Pair<ANode, DoorDir>(localDoor, dir.opposite()), new Pair<Double, Integer>(null, oppositeQueue.size()));
				}
			}
			
			return closedTime + tInQueue;
		}
		
		private static double getClosedTime(KB kb, ANode localDoor, DoorDir dir, OccAgent agent, double localDist) {
			ANode adjNode = localDoor.getDestNode(dir);
			if (adjNode != null && adjNode.getElevatorLevel() != null) {
				boolean willFitInElevator = willFitInElevator(kb, localDoor, agent, localDist);
				double ret = Math.max(0.0, localDoor.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());  
				return willFitInElevator ? ret : getWontFitInElevatorPenalty(kb.getElevatorModel(), agent, localDoor) + ret;
			}
			else if (localDoor.isClosed(kb, agent)) {
				// Door will open at a future time
				return Math.max(0.0, localDoor.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());
			} 
			else {
				// Door is open now
				return 0.0;
			}
		}

		private static boolean willFitInElevator(KB kb, ANode localDoor, OccAgent agent, double localDist) {
			DoorQueue dq = localDoor.doorQueue;
			if (!dq.isElevatorDoor() || dq.getAdjNode(agent.getOcc().curNode).getElevatorLevel() == null) {
				return true; // If we're not dealing with an elevator door, then we will fit.
			}
			
			// Determine if agent will fit in the elevator, given who has already been selected to go (= elevator capacity - # in elevator now - # in front of local pos in queue)
			ElevatorModel elevatorModel = kb.getElevatorModel();
			DoorDir dir = dq.getDir(dq.getAdjNode(agent.getOcc().curNode));
			ANode elevatorNode = localDoor.getDestNode(dir);
			int nominalLoad = elevatorModel.findElevator(elevatorNode.getElevatorLevel()).getNominalLoad(); 
			int occsAlreadyIn = (localDoor.isPhysicallyClosed()) ? 0 : elevatorNode.getCorrespondingNumOccupants(); 
			int waitFor = kb.getPathEstimates().getQueue(localDoor).getQueue(dir).getQueuePosition(agent, localDist);
			if (waitFor < 0) {
				waitFor = -waitFor - 1;
			}
			
			return waitFor < nominalLoad - occsAlreadyIn;
		}
		
		private static double getWontFitInElevatorPenalty(ElevatorModel elevatorModel, OccAgent agent, ANode localDoor) {
			// Give full delay of discharging and then picking up again
			DoorDir dir = localDoor.doorQueue.getDir(localDoor.doorQueue.getAdjNode(agent.getOcc().curNode));
			ANode elevatorNode = localDoor.getDestNode(dir);
			if (elevatorNode.getElevatorLevel() == null) {
				return 0.0;
			}
			
			IElevator elevator = elevatorModel.findElevator(elevatorNode.getElevatorLevel());
			return elevatorNode.getElevatorLevel().getDischargeTimeTot(elevator.getTargetLevel()) + elevatorNode.getElevatorLevel().getPickupTimeTot(elevator.getTargetLevel());
		}
		
		@Override
		public void updateEstimates(KB kb, Collection<? extends ILocalTarget> allTargets) {
			if (d_flowrateMem.isEmpty()) {
				return;
			}
			
			if (kb.getCurrentSimTime() <= d_flowrateMemLastUpdate + CACHE_UPDATE_INTERVAL) {
				return;
			}
			
			// Determine if we have cached queue flowrate data for all door targets
			int nTargetsWithQueues = 0;
			Collection<LocalDoorTarget> doorTargets = theUtil.filter(allTargets, LocalDoorTarget.class);
			BiPredicate<ANode, DoorDir> hasQueue = (door, dir) -> {
				Pair<Double, Integer> mem = d_flowrateMem.get(new Pair<ANode, DoorDir>(door, dir));
				return mem != null && mem.v2 > 0;
			};
			for (LocalDoorTarget doorTarget : doorTargets) {
				if (hasQueue.test(doorTarget.door, DoorDir.POSITIVE) || hasQueue.test(doorTarget.door, DoorDir.NEGATIVE)) {
					nTargetsWithQueues += 1;
				}
			}
			
			if (nTargetsWithQueues < allTargets.size()) {
				return; // Not all targets have queues, so do no clearing of the cached data
			}
			
			// Determine which flowrate memory values to clear -- i.e., queue has since cleared.
			TriPredicate<DoorQueueEstimate, DoorDir, Pair<Double, Integer>> didQueueClear = (dqueue, dir, mem) -> {
				if (mem != null && mem.v2 > 0) {
					DoorQueueEstimate.OccQueue queue = dqueue.getQueue(dir);
					return queue.size() == 0;
				}
				else {
					return false;
				}
			};
			
			List<Pair<ANode, DoorDir>> toClear = new ArrayList<Pair<ANode, DoorDir>>();
			Estimate estimates = kb.getPathEstimates();
			for (Map.Entry<Pair<ANode, DoorDir>, Pair<Double, Integer>> entry : d_flowrateMem.entrySet()) {
				Pair<ANode, DoorDir> key = entry.getKey();
				DoorQueueEstimate dqueue = estimates.getQueue(key.v1);
				
				if (didQueueClear.test(dqueue, key.v2, entry.getValue()) ||
						didQueueClear.test(dqueue, key.v2.opposite(), d_flowrateMem.get(new Pair<ANode, DoorDir>(key.v1, key.v2.opposite())))) {
					// The queue in either direction has cleared
					toClear.add(key);
				}
			}
			
			for (Pair<ANode, DoorDir> key : toClear) {
				clearMemory(key.v1, key.v2);
				clearMemory(key.v1, key.v2.opposite());
			}
			
			if (!toClear.isEmpty()) {
				d_flowrateMemLastUpdate = kb.getCurrentSimTime();
			}
		}
		
		private static double getFlowratePotential(KB kb, ANode door, DoorQueueEstimate.OccQueue queue, OccAgent agent, double minFlowrate, double maxFlowrate) {
			// Clamp the optimistic flowrate to the given range
			double flowrate = queue.getFlowrate().getOptimistic();
			if (flowrate > maxFlowrate) {
				flowrate = maxFlowrate;
			}
			else if (flowrate < minFlowrate) {
				flowrate = minFlowrate;
			}
			
			if (flowrate < 0.01 * queue.getFlowrate().getNominal()) {
				flowrate = 0.0; // Flowrate is so small, consider it as zero
			}
			
			return flowrate;
		}
		
		private static FlowrateEval evalFlowrate(KB kb, ANode door, DoorDir dir, OccAgent agent, boolean inQueue, int queueBegin, int waitFor) {
			DoorQueueEstimate dqueue = kb.getPathEstimates().getQueue(door);
			DoorQueueEstimate.OccQueue queue = dqueue.getQueue(dir);
			
			double nominal = queue.getFlowrate().getNominal();
			double maxFlowrate = nominal;
			double actual = queue.getFlowrate().getActual();
			if (actual > maxFlowrate) {
				return new FlowrateEval(actual, actual, false);
			}
			
			double minFlowrateFactor = kb.getParams().min_flowrate_factor;
			boolean includeSelf = true;
			
			DoorQueueEstimate.OccQueue oppQueue = dqueue.getQueue(dir.opposite());
			int oppQueueFront = oppQueue.getQueueBegin();
			double oppFlowrate = oppQueue.getFlowrate().getActual();
			
			if (isSignificantCounterflow(kb, agent, oppQueue, oppFlowrate, oppQueueFront, 0.001)) {
				// Counterflow at the door blocks this direction
				maxFlowrate = 0.0;
				minFlowrateFactor = 0.001; // minimum flowrate doesn't matter; we only care about comparing with other possible target points that are clear.
				includeSelf = true;
			}
			else {
				maxFlowrate = nominal - oppFlowrate;
				
				oppQueueFront = oppQueue.size() > 0 ? 0 : -1;
				if (isSignificantCounterflow(kb, agent, oppQueue, oppFlowrate, oppQueueFront, minFlowrateFactor*nominal)) {
					includeSelf = true; // Must include self to show priority level -- otherwise we have the same problem where we don't respect the dominant counterflow until agents show up.
					minFlowrateFactor = 0.001; // min flowrate should only be used so the correct dominating agent shows; otherwise, priority is ignored.
				}
			}
			
			double minFlowrate = Math.max(actual, minFlowrateFactor * nominal);
			if (maxFlowrate < minFlowrate) {
				maxFlowrate = minFlowrate;
			}
			
			return new FlowrateEval(minFlowrate, maxFlowrate, includeSelf);
		}
		
		private static boolean isSignificantCounterflow(KB kb, OccAgent agent, DoorQueueEstimate.OccQueue oppQueue, double oppFlowrate, int oppQueueFront, double minSigFlowrate) {
			double closeDist = 2.5;
			return oppQueueFront != -1 && oppQueue.get(oppQueueFront).dist <= closeDist && oppFlowrate >= minSigFlowrate && 
					OccPriority.compareLevels(agent.getPriority(kb), oppQueue.get(oppQueueFront).occ.getPriority(kb)) >= 0;
		}
		

		/* A more simple version of queue estimate based on SFPE + agent-dist  */ 
		public double getLocalPathTimeSFPE(KB kb, OccAgent agent, ANode localDoor, DoorDir dir, double closedTime, double localDist, double maxTime, int waitFor) {
			double timeInQueue = 0.0;
			
			double flowRate = localDoor.doorQueue.getNominalFlowrate(kb, dir);
			timeInQueue = waitFor / flowRate;  
			
			return closedTime + timeInQueue;
		}
		
		private static class FlowrateEval {
			public final double minFlowrate;
			public final double maxFlowrate;
			public final boolean includeSelf;
			
			public FlowrateEval(double minFlowrate, double maxFlowrate, boolean includeSelf) {
				this.minFlowrate = minFlowrate;
				this.maxFlowrate = maxFlowrate;
				this.includeSelf = includeSelf;
			}
		}
		
		private static interface TriPredicate<K1, K2, K3> {
			public boolean test(K1 k1, K2 k2, K3 k3);
		}
	}
}
