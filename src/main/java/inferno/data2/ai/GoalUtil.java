package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Helpers shared by the goals.
 */
public class GoalUtil {
    /** Order-independent hash of a collection, by element identity. */
    public static int setHashCode(Collection<?> set) {
        if (set == null) {
            return 0;
        }
        int hash = 0;
        for (Object o : set) {
            hash += System.identityHashCode(o);
        }
        return hash;
    }

    /** True if the collections hold the same elements (by identity), in any order. */
    public static boolean setsEqual(Collection<?> s1, Collection<?> s2) {
        if (s1 == s2) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        Map<Object, Integer> counts = new IdentityHashMap<>();
        for (Object o : s1) {
            counts.merge(o, 1, Integer::sum);
        }
        for (Object o : s2) {
            Integer c = counts.get(o);
            if (c == null) {
                return false;
            }
            if (c == 1) {
                counts.remove(o);
            } else {
                counts.put(o, c - 1);
            }
        }
        return counts.isEmpty();
    }

    /**
     * Progress of an agent following a path: the next door on its path and the remaining distance.
     */
    public static IProgressNote getSeekProgress(KB kb, OccAgent agent, IProgressNote prevProgress) {
        PathFollow pf = agent.getPathFollow();
        ANode nextDoor = null;
        double dist = Double.POSITIVE_INFINITY;
        if (pf != null) {
            IPathSeek seek = pf.getSeek();
            if (seek != null && seek.getTargetDoor() != null) {
                nextDoor = seek.getTargetDoor().v1;
            }
            double remain = pf.getRemainingDistance(agent, true);
            if (!Double.isNaN(remain)) {
                dist = remain;
            }
        }
        return new SeekProgressNote(kb, agent, nextDoor, dist, prevProgress);
    }
}
