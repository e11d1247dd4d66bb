/*
 * Static helpers that choose a core for an agent and read its goal and seek-area state, falling
 * back to defaults when the agent's core is not goal-driven.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.PointGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Optional;

public class AiUtil {
	public static IAiCore newCore(OccAgent agent) {
		// An occupant with no behaviour entries gets EmptyAiCore, which finishes the agent on its
		// first update.
		return agent.getOcc().behavior.isEmpty() ? new EmptyAiCore() : new DefaultAiCore();
	}
	
	public static IGoalInstance getCurrentGoalInstance(OccAgent agent) {
		// orElse evaluates its argument eagerly, so a default point goal is built on every call
		// even when a goal core answers.
		return getGoalCore(agent).map(core -> core.getCurrentGoalInstance(agent)).orElse(getDefaultCurrGoal(agent));
	}
	
	public static ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
		return getGoalCore(agent).map(core -> core.getCurrentSeekArea(kb, agent)).orElse(IGoalInstance.getCurrentAreaAsPoint(kb, agent));
	}
	
	public static ISeekArea getPreviousSeekArea(KB kb, OccAgent agent) {
		return getGoalCore(agent).map(core -> core.getPreviousSeekArea(kb, agent)).orElse(getInitSeekArea(agent));
	}

	public static Optional<IGoalAiCore> getGoalCore(OccAgent agent) {
		IAiCore core = agent.getAiCore();
		// Empty when the agent's core is not an IGoalAiCore, such as an EmptyAiCore.
		return core instanceof IGoalAiCore ? Optional.of((IGoalAiCore) core) : Optional.empty();
	}

	public static PointGoal.Instance getDefaultCurrGoal(OccAgent agent) {
		// A point goal at the agent's own location, begun with a null KB.
		return new PointGoal(agent.getLoc(), 0.5).begin(null, agent);
	}
	
	public static PointSeekArea getInitSeekArea(OccAgent agent) {
		return new PointSeekArea(agent.getOcc().initLoc, 0.5, 0);
	}
}
