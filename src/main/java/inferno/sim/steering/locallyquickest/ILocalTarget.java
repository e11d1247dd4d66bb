package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/** A target inside the agent's current room (a door of it, or the goal point itself). */
public interface ILocalTarget {
    /** Straight vector from the agent to the target. */
    public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room);

    public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter);

    /** Path to the target, continued by the tail toward the global target; null if none. */
    public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo);

    /** Expected waiting at the target (door queues, closed doors). */
    public double getLocalDelayEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist);

    public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double localDist);
}
