package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.OccAgent;

/** Weights of the inverse steering costs for one agent. */
public class BehaviorWeights {
    public final double seek;
    public final double separation;
    public final double avoidObstacles;
    public final double avoidOccs;
    /** Above 0 for bodies that must turn around corners (vehicles, bodies that cannot travel in any direction). */
    public final double cornerBehavior;

    public BehaviorWeights(OccAgent oa, IAgentBodyShape bodyShape, boolean isSocialDistancing) {
        seek = 1;
        separation = isSocialDistancing ? 2 : 1;
        avoidObstacles = 1;
        avoidOccs = 1;
        cornerBehavior = oa.hasVehicle() || !bodyShape.canTravel360() ? 1 : 0;
    }
}
