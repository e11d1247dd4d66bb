/*
 * Captures, per steer, the agent values that later steering steps read: its top and current speed
 * in a Cache, its priority, a given squeeze factor and its collision shape, all fixed when the
 * object is built.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/** Per-steer snapshot of the steering agent. */
public class OccInfo {
    public final OccAgent oa;
    public final Cache cache;
    public final double priority;
    public final double squeezeFactor;
    /** The collision shape used against other agents. */
    public final IAgentBodyShape shapeAgents;

    public static class Cache {
        public final double maxVel;
        public final double currVel;

        public Cache(double maxVel, double currVel) {
            this.maxVel = maxVel;
            this.currVel = currVel;
        }
    }

    public OccInfo(KB kb, OccAgent oa, double squeezeFactor) {
        this.oa = oa;
        // currVel is the speed, the length of the velocity vector; maxVel comes from
        // OccAgent.getMaxVel for this occupant and its current velocity.
        this.cache = new Cache(OccAgent.getMaxVel(kb, oa.getOcc(), 0, oa.getVel()), oa.getVel().length());
        this.priority = oa.getPriority(kb);
        this.squeezeFactor = squeezeFactor;
        this.shapeAgents = oa.getCollisionShape();
    }
}
