/*
 * Abstract goal-driven core that caches whether the agent is seeking, refreshed by updateState
 * from the current goal instance, and keeps a newest-first history of seek areas capped at two
 * entries.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;

public abstract class AGoalAiCore implements IGoalAiCore, Serializable {
	private static final long serialVersionUID = 1L;
	
	private final ArrayDeque<ISeekArea> d_seekAreas;
	private boolean d_seeking;

	/**
	 * Two entries suffice because getPreviousSeekArea reads at most the second-newest one.
	 */
	private static final int MAX_SEEK_GOALS = 2;
	
	public AGoalAiCore() {
		d_seekAreas = new ArrayDeque<>();
	}
	
	@Override
	public Collection<ISeekArea> getSeekHistory() {
		// Returns the live deque, so callers see later additions and removals.
		return d_seekAreas;
	}

	/**
	 * Sets {@link #d_seeking}
	 */
	protected void updateState(KB kb, OccAgent agent) {
		IGoalInstance ginst = getCurrentGoalInstance(agent);
		d_seeking = ginst.isSeeking(kb, agent);
	}

	@Override
	public boolean isSeeking(KB kb, OccAgent agent) {
		// Holds whatever the last updateState set, and is false before its first call.
		return d_seeking;
	}
	
	protected void recordSeekArea(KB kb, OccAgent agent, ISeekArea area) {
		/*
		 * Keep only the most recent seek areas, newest first.
		 */
		d_seekAreas.addFirst(area);
		while(d_seekAreas.size() > MAX_SEEK_GOALS) {
			d_seekAreas.removeLast();
		}
	}
}
