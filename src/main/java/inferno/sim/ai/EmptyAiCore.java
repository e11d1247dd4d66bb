/*
 * Core for agents with nothing to do: it steers them to stand still and reports no seeking, no
 * attractor and no target. It always reports progressing, and it finishes the agent on its first
 * update.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;
import java.util.Optional;

public class EmptyAiCore implements IAiCore, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public ISteeringBehavior getSteering(OccAgent agent) {
		return new StandStill();
	}

	@Override
	public void init(KB kb, OccAgent agent) {}

	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {}

	@Override
	public void update(Engine e, KB kb, OccAgent agent) {
		/*
		 * The goal set is empty, so immediately finish.
		 */
		agent.finish(kb);
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {}

	@Override
	public boolean isSeeking(KB kb, OccAgent agent) {
		// With no goal, the agent never counts as seeking.
		return false;
	}

	@Override
	public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
		return Optional.empty();
	}

	@Override
	public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
		return Optional.empty();
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		return IProgressNote.PROGRESSING;
	}
}
