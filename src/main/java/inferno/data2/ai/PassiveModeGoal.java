package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ASeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.PassiveModeSteering;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * This is a goal passed to an occ when an 
 * {@link inferno.sim.AssistedEvacClientAgent} agent is in "passive mode", i.e,
 * when it is being steered pushed out of the way, by an active agent
 *
 */
public class PassiveModeGoal implements ISeekGoal, Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	private OccAgent activeAgent;

	public PassiveModeGoal(OccAgent activeAgent, KB kb) {
		this.activeAgent = activeAgent;
	}

	@Override
	public PassiveModeGoalInstance begin(KB kb, OccAgent agent) {
		return new PassiveModeGoalInstance(this, new PassiveModeSteering(activeAgent), activeAgent, kb);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	/**
	 * This class is used to provide a 'default' seek area for a passive agent.
	 * The seek area provided is the agents current location
	 */
	private static class PassiveModeSeekArea extends ASeekArea {

		/**
		 * SerialVersionUID
		 */
		private static final long serialVersionUID = 1L;

		public static final PassiveModeSeekArea INSTANCE = new PassiveModeSeekArea();

		private PassiveModeSeekArea() {
			// Must specify default priority
			super(0);
		}

		/**
		 * If the goal is read from a stream, make sure we replace it with the
		 * existing instance rather than just de-serializing it
		 *
		 * @return {@link #INSTANCE}
		 * @throws ObjectStreamException
		 */
		private Object readResolve() throws ObjectStreamException {
			return PassiveModeSeekArea.INSTANCE;
		}

		@Override
		public ISteeringBehavior getIdleSteer(KB kb, OccAgent occ) {
			return IGoalInstance.getCurrentAreaAsPoint(kb, occ).getIdleSteer(kb, occ);
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			// No destination rooms, the location is the current location
			return Collections.emptyList();
		}

		@Override
		public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
			// There is no specific destination.
			return null;
		}

		@Override
		public boolean contains(KB kb, TriPoint p) {
			// This seek area exists solely to provide an idle seek target,
			// so there is no need to implement 'contains'
			return false;
		}
	}

	/**
	 * Instance class for the {@link PassiveModeGoal}
	 */
	public static class PassiveModeGoalInstance implements ISeekGoalInstance {
		static final long serialVersionUID = 1L;

		private final PassiveModeGoal goal;
		private PassiveModeSteering passiveModeSteering;
		private final OccAgent activeAgent;
		private final AssistedEvacClientAgent clientAgent;

		public PassiveModeGoalInstance(PassiveModeGoal goal, PassiveModeSteering passiveModeSteering,
				OccAgent activeAgent, KB kb) {
			this.goal = goal;
			this.passiveModeSteering = passiveModeSteering;
			this.activeAgent = activeAgent;
			this.clientAgent = (AssistedEvacClientAgent) activeAgent.getAssistedEvacClientModule().get();
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			return PassiveModeSeekArea.INSTANCE;
		}

		@Override
		public ISeekGoal getGoal() {
			return this.goal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			// The provided steering behavior is stateful,
			// so we should return the same behavior every time
			return this.passiveModeSteering;
		}
		
		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
			//Always ask for the steering behavior again; the same stateful instance is handed back.
			return true;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			// The agent can no longer be passive since it is no longer
			// moving themselves, so reset stuff in occ status
			occ.getOcc().isPassive = false;
			occ.getOcc().formationLeader = null;

			this.clientAgent.detachAgent(occ);

			// Do not force the occ to continue to move
			return IGoalInstance.getCurrentAreaAsPoint(kb, occ);
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			// Interrupting this will causing errors related to the assisted
			// evac client module being attached to a passive occ.
			// Simpler just to never be interruptible
			return false;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// it no longer makes sense for passive agents to continue
			// on this goal when no longer being pushed

			if (!this.clientAgent.isAttached(occ)) {
				// when the agent is no longer being pushed, stop doing this
				return true;
			}

			// If the occ is moving out of physical contact with the group
			// then we aren't going to be 'pushing' anyone anymore, so that
			// means we should stop doing passive mode as well, and they
			// won't be attached either, so stop doing ourselves
			IGoalInstance ginst = occ.getCurrentGoalInstance(kb);
			if (ginst instanceof AssistOccupantsGoal.Instance) {
				return ((AssistOccupantsGoal.Instance) ginst).shouldDetach(this.activeAgent);
			} else {
			    assert false;
				return true;
			}
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			// nothing to do
		}
		
		@Override
		public void preMove(KB kb, OccAgent agent, double dt) {
		    this.passiveModeSteering.preMove(kb, agent, dt);
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			// a passive agent is always reported as progressing
			return IProgressNote.PROGRESSING;
		}

	}

}
