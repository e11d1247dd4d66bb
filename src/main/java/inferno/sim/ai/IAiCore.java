/*
 * Per-agent decision contract: a core supplies steering, receives init, pre-move, update and
 * door-crossing callbacks, and reports seeking state, progress and any attractor or target in use.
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

import java.util.Optional;

public interface IAiCore {
	/**
	 * Does nothing unless an implementation overrides it.
	 */
	default void processLost(KB kb, OccAgent agent) {}

	public boolean isSeeking(KB kb, OccAgent agent);
	
	public ISteeringBehavior getSteering(OccAgent agent);
	public void init(KB kb, OccAgent agent);
	public void preMove(KB kb, OccAgent agent, double dt);
	public void update(Engine e, KB kb, OccAgent agent);
	public void doorCrossed(double t, OccAgent agent, DoorQueue door);
	
	public IProgressNote getProgress(KB kb, OccAgent agent);

	/**
	 * An empty Optional means no attractor is in use, as in EmptyAiCore.
	 */
	public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent);
	
	public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent);
}
