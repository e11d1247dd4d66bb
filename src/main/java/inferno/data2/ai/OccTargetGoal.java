package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.OccTargetsSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import thunderheadeng.util.Pair;

/**
 * This performs a seeking goal for the occ, but has a modifiable preference about 
 * which occupant target locations to choose.
 * 
 */
public class OccTargetGoal implements ISeekGoal, Serializable {
	static final long serialVersionUID = 1L;
	
	public final Collection<OccTarget> targets;
	public final DistancePref distPref;
	public final PriorityPref priorityPref;
	private transient List<OccTarget> d_targets;
	
	public static enum DistancePref {
		RANDOM,
		NEAREST,
	}
	
	public static enum PriorityPref {
		NONE,
		LOWER,
		HIGHER,
	}
	
	/**
	 * These to use as candidates. An empty collection means "all targets".
	 */
	public OccTargetGoal(Collection<OccTarget> targets, DistancePref choice, PriorityPref priority) {
		this.targets = targets;
		this.distPref = choice;
		this.priorityPref = priority;
	}
	
	@Override
	public int hashCode() {
		return 0x742398 ^ Objects.hash(GoalUtil.setHashCode(targets), distPref, priorityPref);
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this
				|| (obj instanceof OccTargetGoal
				 && GoalUtil.setsEqual(this.targets, (((OccTargetGoal) obj).targets))
				 && ((OccTargetGoal)obj).distPref == this.distPref
				 && ((OccTargetGoal)obj).priorityPref == this.priorityPref);
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(kb, this, getLocs(kb));
	}
	
	/**
	 * Returns the locations that are represented by this goal. In a world where OccTargets can be created
	 * and then destroyed, this might actually be stale if an OccTarget is removed/deleted before this
	 * is run. A removed occ target is not de-referenced, but is merely unlinked to the simulation. Its
	 * data is no longer correct. This means that the correct way to do this is to look things up at
	 * the time of the creation of the goal, not when the goal is run. 
	 * 
	 * @param kb
	 * @return
	 */
	public synchronized List<OccTarget> getLocs(KB kb) {
		if (d_targets == null) {
			if (this.targets.isEmpty()) {
				d_targets = kb.getAllOccTargets();
			} else {
				d_targets = new ArrayList<>(this.targets);
				Collections.sort(d_targets, (t1, t2) -> Double.compare(t1.priority, t2.priority));
			}
			assert !d_targets.isEmpty();
		}
		return d_targets;
	}
	
	protected static class Instance implements ISeekGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		
		private final OccTargetGoal d_goal;
		private final List<OccTarget> d_targets;
		private OccTargetSteeringBehavior d_steering;
		private OccTarget d_reachedLoc;
		private transient IProgressNote d_prevProgress; //what we should return if we have no actual progress note.
		
		public Instance(KB kb, OccTargetGoal goal, List<OccTarget> targets) {
			this.d_goal = goal;
			d_targets = targets;
		}
		@Override
		public ISeekGoal getGoal() {
			return d_goal;
		}
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			assert d_steering == null;
			d_steering = new OccTargetSteeringBehavior(kb, agent, d_goal.distPref, d_goal.priorityPref, d_targets);
			//we could initialize the currently targeted node here, but instead we're going to wait it out.
			return d_steering;
		}
		private static boolean isInGroup(KB kb, OccAgent agent) {
			//There are many ways this could be defined. We have to know where group members are
			//going to_ work with a group definition, and there is no clean way of giving them the
			//same seek areas. But, let's keep it simple and since the seek goal already accounts for
			//handling distances, let's just go with whether anybody else is in the group and doesn't matter
			//about how far away that person is.
			//At its core, if it's not unassigned, then we're in it. But, if it's a one person group with
			//no one else, we'll keep seeking.
			return agent.getGroup().filter((g) -> {return g.getCurrentSize() > 1;}).isPresent();
		}
		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			return d_reachedLoc != null   //We picked something, so we reached a target
					|| isInGroup(kb, agent); //Also if we're in a group
		}
		
		protected OccTargetsSeekArea asSeekArea() {
			return new OccTargetsSeekArea(d_goal.distPref, d_goal.priorityPref, d_targets, 0);
		}
		
		@Override
		public ISeekArea end(KB kb, OccAgent agent) {
			if (d_reachedLoc == null) {
				//this means we came from outside where we would go or we targeted them, but left early.
				//we are no longer waiting. we can't tell the difference without going into the targets'
				//queue objects, which we certainly don't. we can target them, thus waiting on them, which will
				//let us know once we arrive (or there will be no one to wait for as they exited or we were 
				//intercepted).
				return null;
			} else {
				//We were reached. Return a seek area with the (presumably) current target
				return this.asSeekArea();
			}
		}
		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			final OccTarget target = d_steering.getCurrentTarget();
			//if we are targeting someone, we are idle
			if (target != null) {
				return asSeekArea();
			}
			//no seek until we are back into seeking.
			return null;
		}
		@Override
		public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			final OccTarget target = d_steering.getCurrentTarget();
			if (target != null) {
				//if we are targeting someone, we are idle
				return null;
			}
			//Otherwise, we can't usefully figure out the seek area here, so we should just return none.
			return IGoalInstance.unknownIdleStatus();
		}
		@Override
		public ISeekArea update(KB kb, OccAgent agent) {
			if (d_steering.getState() == OccTargetSteeringBehavior.State.IDLING) {
				d_reachedLoc = d_steering.getCurrentTarget();
			}
			return null; //don't adjust routing
		}
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {

		}
		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			d_prevProgress = GoalUtil.getSeekProgress(kb, occ, d_prevProgress);
			return d_prevProgress;
		}
		
		@Override
		public boolean isAlwaysTerminal() {
			//Seeking is only interruptive if you are idling, which you cannot know for sure until you're in
			//update(). 
			return false;
		}
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return true;
		}
		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
			return new Pair<>(asSeekArea(), null);
		}
	}
}
