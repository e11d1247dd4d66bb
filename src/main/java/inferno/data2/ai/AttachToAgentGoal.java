package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Seek goal that walks this occupant to a spot reserved at another agent's assisted-evac client
 * module, then counts the attach as done once the point is reached or a time limit runs out.
 */
public class AttachToAgentGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public final OccAgent goToAgent;

    public AttachToAgentGoal(OccAgent toGoAgent, KB kb) {
        goToAgent = toGoAgent;
    }
    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public AttachToAgentGoalInstance begin(KB kb, OccAgent agent) {
        return new AttachToAgentGoalInstance(this, goToAgent, kb, agent);
    }

    public static class AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable
    {
        static final long serialVersionUID = 1L;

        private AttachToAgentGoal d_attachToAgentGoal;
        private boolean d_approachingAgent = true; // If true, we need to navigate to the agent, else we are close enough
        private double d_tAttachBegin = Double.NaN;
        private double d_maxAttachTime = Double.NaN;
        private boolean d_isCanceled = false;

        private final OccAgent d_goToAgent;
        private final AssistedEvacClientAgent d_clientAgent;

        private PointGoal.Instance d_goToAgentPointGoalInstance = null;

        public AttachToAgentGoalInstance(AttachToAgentGoal attachToAgentGoal, OccAgent goToAgent, KB kb, OccAgent agent)
        {
            d_attachToAgentGoal = attachToAgentGoal;
            d_goToAgent = goToAgent;
            // The target agent is expected to carry an assisted-evac client module.
            d_clientAgent = d_goToAgent.getAssistedEvacClientModule().get();

            // init goal to navigate to the agent
            initGoToAgentPointGoal(kb, agent);
        }

        /**
         * Once begun, this goal can never be interrupted.
         */
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return false;
        }

        @Override
        public ISeekGoal getGoal() {
            return d_attachToAgentGoal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            return d_goToAgentPointGoalInstance.generateSteeringBehavior(kb, occ);
        }

        private void initGoToAgentPointGoal(KB kb, OccAgent occ) {
            // generate the goal to approach the agent

            ITpSource goToSpot = d_clientAgent.getReservedSpotWithBackup(occ);
            assert(goToSpot != null);
            // With no spot, the point goal stays null and the goal is marked canceled, so
            // isReached reports true on its first check.
            if (goToSpot != null) {
                // this goal will compute progress and seek area along the way
                PointGoal goToAgentGoal = new PointGoal(goToSpot, occ.getOccupantRadius());
                d_goToAgentPointGoalInstance = goToAgentGoal.begin(kb, occ);
            } else {
                d_isCanceled = true;
            }
        }

        private double getAttachDist(KB kb, OccAgent agent, Point3d attachPt) {
            // set our attach distance to be double the larger of the goToAgent's radius and its distance to the attach point,
            // plus our specific agent's comfort distance and radius.
            return 2.0*Math.max(d_goToAgent.getCollisionShape().getEnclosingRadius(), attachPt.distance(d_goToAgent.getPos()))
                    + agent.getOcc().comfortDist + agent.getCollisionShape().getEnclosingRadius();
        }
        private boolean getAttachBegin(KB kb, OccAgent agent) {
            // Actually reaching the spot also counts as the start of attaching.
            if (d_goToAgentPointGoalInstance.isReached(kb, agent)) {
                return true;
            }

            Point3d attachPt = d_goToAgentPointGoalInstance.getGoal().ptSrc.getTriPoint().p;
            final double attachDist = getAttachDist(kb, agent, attachPt);

            PathFollow pf = agent.getPathFollow();
            assert(pf != null);
            if (pf == null) {
                // no path, so fall back to the straight-line distance
                return (d_goToAgentPointGoalInstance.getGoal().ptSrc.getTriPoint().p.distance(agent.getLoc().p) <= attachDist);
            }

            // With a path, closeness is measured along the path rather than in a straight line.
            return pf.isCloseToDestination(agent, attachDist);
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            if (d_goToAgentPointGoalInstance == null) {
                return null;
            }
            return d_goToAgentPointGoalInstance.getSeekArea(kb, occ);
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            // One-way latch: once close enough, the goal never goes back to approaching.
            if (d_approachingAgent && getAttachBegin(kb, agent)) {
                d_approachingAgent = false;
            }

            if (!d_approachingAgent) {
                // this agent is close enough, but the agent says it has no spot
                // cancel this goal
                final ITpSource goToSpot = d_clientAgent.getReservedSpotWithBackup(agent);
                if (goToSpot == null) {
                    d_isCanceled = true;
                    return;
                }

                // set our start time if this is not already set
                if (Double.isNaN(d_tAttachBegin)) {
                    d_tAttachBegin = kb.getCurrentSimTime();
                }
            }
        }

        public OccAgent getGoToAgent() {
            return d_goToAgent;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // we are attached so set to passive and deprioritize
            if (!d_isCanceled) {
                agent.getOcc().isPassive = true;
                agent.getOcc().priority = OccPriority.lower(agent.getOcc().priority);
            }
            return getSeekArea(kb, agent);
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            if (d_isCanceled) {
                return true;
            }

            // A full client cancels the goal even while still approaching.
            if (d_clientAgent.isFullyOccupied()) {
                d_isCanceled = true;
                return true;
            }

            // goal is reached once the goToAgentGoal is reached and we have spent enough time here to attach
            if (d_approachingAgent || d_goToAgentPointGoalInstance == null) {
                return false;
            }
            if (d_goToAgentPointGoalInstance.isReached(kb, agent)) {
                return true;
            }
            // we are close enough, but we have not had start time set yet
            if (Double.isNaN(d_tAttachBegin)) {
                return false;
            }

            // max time is double the time needed to travel the remaining distance, starting from stopped
            // at our maximum start accel and maximum velocity
            if (Double.isNaN(d_maxAttachTime)) {
                PathFollow pf = agent.getPathFollow();
                if (pf == null) {
                    return false;
                }
                double distRemain = pf.getRemainingDistance(agent, true);
                if (!Double.isFinite(distRemain)) {
                    return false;
                }

                final double maxVel = OccAgent.getMaxVel(kb, agent.getOcc(), 0, null);
                // Example: if the travel time from rest is 3 s, the limit is 6 s.
                d_maxAttachTime = 2*OccAgent.calcTravelTime(0, maxVel, agent.getMaxStartAccel(kb), distRemain);
            }

            double tAttach = kb.getCurrentSimTime() - d_tAttachBegin;
            // Strictly greater, so an elapsed time equal to the limit is not yet reached.
            return tAttach > d_maxAttachTime;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return d_goToAgentPointGoalInstance.getProgress(kb, occ);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
            // Once attaching has begun, a new steering behavior is requested on every step.
            return !d_approachingAgent;
        }

        /** accessor */
        public PointGoal.Instance getGoToAgentGoalInstance() {
            return d_goToAgentPointGoalInstance;
        }
    }
}
