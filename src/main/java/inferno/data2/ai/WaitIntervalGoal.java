package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * A WaitIntervalGoal waits until the next multiple of its interval.
 * 
 */
public class WaitIntervalGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    private final double d_interval;
    
    public WaitIntervalGoal(double interval) {
        d_interval = interval;
    }

    @Override
    public int hashCode() {
        return -1842135061 + theUtil.hashCode(d_interval);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof WaitIntervalGoal 
                && ((WaitIntervalGoal) obj).d_interval == d_interval;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        double currTime = kb.getCurrentSimTime();
        double nextTime = Math.ceil(currTime / d_interval) * d_interval;
        if (theUtil.eq(nextTime, currTime, 0)) { // if we are exactly at an interval
            nextTime += d_interval; // just skip the interval we are at
        }
        return new WaitGoalInstance(this, nextTime);
    }
    
}
