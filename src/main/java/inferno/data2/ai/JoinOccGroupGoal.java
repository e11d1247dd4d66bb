package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

/**
 * This is a goal to join a group.
 * 
 * When you are joining a group, you are joining without yourself. This is different
 * from normal usage of joining a group dynamically, which considers yourself. This is
 * similar to initializing your occ and setting its group from XML, but can be done
 * at simulation time instead of at initialization time. As such, it is semi-advanced
 * and leads to particular knowledge of group management.
 * 
 * This awards you the group upon returning from the goal. The group's size will not
 * include the additional agent until as such.
 * 
 * This is a completely immediate goal. Therefore, if it is used within a job, typically
 * no move would be expect. This, of course, does not change path, so moving to the job
 * is not an issue.
 * 
 */
public class JoinOccGroupGoal implements IIdleGoal, Serializable {
	private static final long serialVersionUID = -6401457870398984940L;
	
	public final IOccGroup group;

	public JoinOccGroupGoal(IOccGroup occGroup) {
		this.group = occGroup;
	}

	@Override
	public boolean isImmediate() {
		//Joining a group is an immediate command. Therefore, we need to implement
		//original begin only.
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		if (group instanceof OccGroup) {
			//Set the occupant group. If this is just a group type, then we've already
			//joined that group type. So, let's not do anything special in that case.
			agent.getOcc().occupantGroup = (OccGroup)group;
		}
		//Preassign which group they would join. This allows for people to trigger
		//other events based on what occ group someone joins. And to score 
		//appropriately. Otherwise, they would "join" a group that isn't the same
		//as what someone following or modeling the simulation would expect if the
		//group wasn't assigned.
		group.joinDynamically(agent);
		return new Instance(this);
	}
	
	public static class Instance implements IIdleGoalInstance {
		private static final long serialVersionUID = -7355655661850257235L;
		private JoinOccGroupGoal joinOccGroup;
		//The steering matches the old wait goal steering. Here, in instead of sitting
		//around
		private ISteeringBehavior waitGoalBehavior;
		
		public Instance(JoinOccGroupGoal joinOccGroup) {
			this.joinOccGroup = joinOccGroup;
		}
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			//In theory, we should be able to interrupt this. But, sitting without any
			//rooms is annoying to recover from the interrupt. Plus, we won't be sitting
			//and waiting for long. So, ignore the interruption.
			return false;
		}
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			if (waitGoalBehavior == null) {
				waitGoalBehavior = kb.getParams().reactive_steering 
						? IGoalInstance.getCurrentAreaAsRoom(kb, occ).getIdleSteer(kb, occ)
						: new Arrive(occ.getLoc(), null);
			}
			return waitGoalBehavior;
		}
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			OccGroup group = occ.getOcc().occupantGroup;
			if (group == null) {
				//We haven't even gotten our group yet.
				return false;
			}
			if (this.joinOccGroup.group instanceof OccGroup) {
				return group == this.joinOccGroup.group;
			} else if (this.joinOccGroup.group instanceof OccGroupType) {
				return group.type == this.joinOccGroup.group;
			} else {
				assert false;
				return true;
			}
		}
		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			return occ.getOcc().occupantGroup != null
					? IProgressNote.PROGRESSING
					: IProgressNote.NOT_PROGRESSING;
		}
		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {

		}
		@Override
		public IIdleGoal getGoal() {
			return joinOccGroup;
		}
		@Override
		public double getEndTime(KB kb) {
			return Double.POSITIVE_INFINITY;
		}
		
	}
}
