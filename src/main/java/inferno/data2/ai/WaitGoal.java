package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * A goal which waits for a given number of simulator seconds.
 * 
 */
public class WaitGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    private static final long s_delaySeed = 275670542901161L; // "random" val
    
    public IDistributedVal<UnitDouble> time;

    public WaitGoal(double seconds) {
        this(new ConstantCurve(new UnitDouble(seconds, SI.SECOND)));
    }
    
    public WaitGoal(IDistributedVal<UnitDouble> timeDistribution) {
        time = timeDistribution;
    }

    @Override
    public int hashCode() {
        return 54521850 + theUtil.hashCode(time);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof WaitGoal)) return false;
        WaitGoal wg = (WaitGoal)obj;
        
        return time.equals(wg.time);
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    /**
     * Returns how long this wait goal will tell the given agent to wait.  This
     * will be a "random" time chosen from this WaitGoal's time distribution.
     * 
     * @param occ The occupant this wait goal is for
     * @return how long to wait for in seconds
     */
    public double getWaitTime(KB kb, Occupant occ) {
        Random rnd = new Random();
        // the current time is included in the seed, so that different calls at different times will result in different "random" numbers.
        long seed = (occ.rseed ^ s_delaySeed) ^ (long)kb.getCurrentSimTime();
        rnd.setSeed(seed);
        
        return time.getValue(rnd).get(SI.SECOND);
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        double time = getWaitTime(kb, agent.getOcc());
        return new WaitGoalInstance(this, kb.getCurrentSimTime() + time);
    }
}
