/*
 * Adds goals and a seek-area history to the core contract, with shared logic to pick the previous
 * seek area, resolve the current one through fallbacks, and choose the nearest reachable reserved
 * target that the agent overlaps.
 */
package inferno.sim.ai;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccTarget;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;

import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;

public interface IGoalAiCore extends IAiCore {
	public IGoalInstance getCurrentGoalInstance(OccAgent agent);
	
	/**
	 * Return an ordered collection of the most recent seek areas.
	 * 
	 * @return an ordered collection from MOST recent to least recent
	 */
	public Collection<ISeekArea> getSeekHistory();
	
	public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent);

	default ISeekArea getPreviousSeekArea(KB kb, OccAgent agent) {
		Collection<ISeekArea> history = getSeekHistory();
		// With history [B, A], a seeking agent gets B and a non-seeking one gets A; with only [B],
		// a non-seeking agent falls back to the initial area.
		if(isSeeking(kb, agent)) {
			if(history.isEmpty()) {
				return AiUtil.getInitSeekArea(agent);
			}
			return history.iterator().next();
		}
		if(history.size() < 2) {
			return AiUtil.getInitSeekArea(agent);
		}
		Iterator<ISeekArea> areaIt = history.iterator();
		areaIt.next();
		return areaIt.next();
	}

	static ISeekArea calcCurrentSeekArea(IGoalAiCore core, KB kb, OccAgent agent, IGoalInstance ginst) {
		// The goal's own seek area wins, then the newest history entry, then the agent's current
		// area as a point; a null goal goes straight to the history.
		if(ginst != null) {
			ISeekArea currSeek = ginst.getSeekArea(kb, agent);
			if(currSeek != null) {
				return currSeek;
			}
		}
		Collection<ISeekArea> history = core.getSeekHistory();
		if(history.isEmpty()) {
			return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
		} else {
			return history.iterator().next();
		}
	}

	static OccTarget calcOccTargetInUse(KB kb, OccAgent agent, IGoalInstance ginst) {
		// A seeking agent uses no target, so null is returned.
		if(ginst.isSeeking(kb, agent)) {
			return null;
		}
		Point3d pos = agent.getPos();
		IAgentBodyShape shape = agent.getShape();
		
		// Keeps the agent's reservations that its body intersects, sorts them nearest first by
		// squared distance, and returns the first whose path is unobstructed, or null.
		return kb.getOccTargets().getReservations(agent).stream()
				.filter(target -> target.asSeekArea().intersects(kb, shape, pos))
				.sorted((t1, t2) -> Double.compare(t1.location.p.distanceSquared(pos), t2.location.p.distanceSquared(pos)))
				//ignore walled-off agents
				.filter(target -> !kb.getMesh().isPathObstructed(agent.getLoc(), target.location, 0, EdgeFilters.acceptAll()))
				.findFirst()
				.orElse(null);
	}
}
