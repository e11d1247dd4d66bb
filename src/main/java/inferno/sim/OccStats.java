/*
 * Keeps per-agent counters and sums them up into summary statistics. update is called each time
 * step and adds each active agent's slow-movement time to that agent's PerAgentData. The getters
 * map either the completed agents or all agents ever created to a value through a ValueFunction.
 * They pass those values to QuantityStats.getStats, which gives the min, max, mean and standard
 * deviation.
 */
package inferno.sim;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/**
 * Statistics over the occupants of a simulation.
 */
public class OccStats implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Accumulates the slow-movement times of the active agents over one time step.
     */
    public void update(KB kb, double dt) {
        double t = kb.getCurrentSimTime();
        for (OccAgent agent : kb.getActiveAgents()) {
            PerAgentData data = agent.getStats();
            // NaN marks an agent not yet seen, so its start time is the first step at which it is
            // active.
            if (Double.isNaN(data.tStart)) {
                data.tStart = t;
            }
            // slowTimeCurr is the current run of slow steps and is reset when the agent is not
            // slow. The maximum run is updated while the run grows.
            if (agent.isSlow(kb)) {
                data.slowTimeTotal += dt;
                data.slowTimeCurr += dt;
                data.slowTimeMaxContinuous = Math.max(data.slowTimeMaxContinuous, data.slowTimeCurr);
            } else {
                data.slowTimeCurr = 0;
            }
        }
    }

    public QuantityStats<OccAgent> getTravelDistanceStats(KB kb) {
        // Only completed agents are counted.
        return QuantityStats.getStats(getCompleted(kb), oa -> oa.getOcc().totalDistanceMeters);
    }

    public QuantityStats<OccAgent> getExitTimeStats(KB kb) {
        Collection<OccAgent> completed = getCompleted(kb);
        Collection<inferno.data2.Tag> tags = kb.getCompletionTags();
        // The tags are fetched once for all agents. A non-finite tag time is skipped by getStats.
        return QuantityStats.getStats(completed, oa -> kb.getTagTime(oa, tags));
    }

    /** Longest continuous time each agent spent moving slowly. */
    public QuantityStats<OccAgent> getSlowTimeMcStats(KB kb) {
        // Covers every agent ever created, including those still active.
        return QuantityStats.getStats(kb.getAllAgentsEver(), oa -> oa.getStats().slowTimeMaxContinuous);
    }

    /** Total time each agent spent moving slowly. */
    public QuantityStats<OccAgent> getSlowTimeTotalStats(KB kb) {
        return QuantityStats.getStats(kb.getAllAgentsEver(), oa -> oa.getStats().slowTimeTotal);
    }

    /** Time the agent has been in the simulation: from its start to its completion (or to now). */
    public double getExistanceTime(KB kb, OccAgent oa) {
        double tStart = oa.getStats().tStart;
        // An agent that update has not yet reached counts as starting at time 0.
        if (Double.isNaN(tStart)) {
            tStart = 0.0;
        }
        double tEnd = kb.getTagTime(oa, kb.getCompletionTags());
        // A non-finite tag time means the agent has not completed, so the current simulation time
        // ends the span.
        if (!Double.isFinite(tEnd)) {
            tEnd = kb.getCurrentSimTime();
        }
        return tEnd - tStart;
    }

    private static Collection<OccAgent> getCompleted(KB kb) {
        // Completed entries are pairs whose v1 is the agent.
        return theUtil.map(kb.getCompletedOccs(), p -> p.v1);
    }

    public static class PerAgentData implements Serializable {
        static final long serialVersionUID = 1L;

        public final Map<AttractorSim, Double> attractorTime = new LinkedIdentityHashMap<>();

        public final Map<OccTarget, Double> occTargetTimeActive = new LinkedIdentityHashMap<>();

        public final Map<OccTarget, Double> occTargetTimeReserved = new LinkedIdentityHashMap<>();

        /**
         * Stays NaN until the first update that sees the agent.
         */
        double tStart = Double.NaN;

        /**
         * Total slow time, the current continuous run, and the longest run seen so far.
         */
        double slowTimeTotal, slowTimeCurr, slowTimeMaxContinuous;
    }

    @FunctionalInterface
    public interface ValueFunction<T> {
        double getValue(T t);
    }

    /**
     * Minimum, maximum, mean and standard deviation of a value over a set of elements.
     */
    public static class QuantityStats<T> {
        public final double min, max, avg, stddev;

        public final T minElement, maxElement;

        private QuantityStats(double min, T minElement, double max, T maxElement, double avg, double stddev) {
            this.min = min;
            this.minElement = minElement;
            this.max = max;
            this.maxElement = maxElement;
            this.avg = avg;
            this.stddev = stddev;
        }

        /** Stats of the finite values; all zero (and no elements) when there are none. */
        public static <T> QuantityStats<T> getStats(Collection<? extends T> elems, ValueFunction<? super T> func) {
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0, sumSq = 0;
            T minElem = null, maxElem = null;
            int n = 0;
            for (T elem : elems) {
                double v = func.getValue(elem);
                // NaN and infinite values are skipped and not counted in n.
                if (!Double.isFinite(v)) {
                    continue;
                }
                // Strict comparisons: on a tie, the first element with that value is kept.
                if (v < min) {
                    min = v;
                    minElem = elem;
                }
                if (v > max) {
                    max = v;
                    maxElem = elem;
                }
                sum += v;
                sumSq += v * v;
                n++;
            }
            if (n == 0) {
                return new QuantityStats<>(0, null, 0, null, 0, 0);
            }
            double avg = sum / n;
            // Population variance as mean of squares minus squared mean, floored at 0 against
            // rounding. Values 1 and 3 give avg 2, 10 / 2 − 4 = 1, and stddev 1.
            double var = Math.max(0.0, sumSq / n - avg * avg);
            return new QuantityStats<>(min, minElem, max, maxElem, avg, Math.sqrt(var));
        }
    }
}
