/*
 * Defines an idle goal that waits until a simulation time supplied by an IWaitUntilSrc. begin
 * reads the current time, builds a seed from the occupant and that time, and asks the source for
 * the end time. That time goes into a WaitGoalInstance, which polls the simulation clock.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A WaitUntilGoal waits until the simulator reaches a particular time, given
 * by a provided WaitUntilSrc.
 * 
 */
public class WaitUntilGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    private static final long s_delaySeed = 11242279853998L;
    public final IWaitUntilSrc waitSrc;
    
    public WaitUntilGoal(IWaitUntilSrc waitSrc) {
        this.waitSrc = waitSrc;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing depend only on the wait source.
        return obj == this || 
                obj instanceof WaitUntilGoal && ((WaitUntilGoal) obj).waitSrc.equals(waitSrc);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Gives 217 plus the source's hash.
        hash = 31 * hash + waitSrc.hashCode();
        return hash;
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        double simTime = kb.getCurrentSimTime();
        // The source receives both the current time and a seed, so randomized delays can differ
        // between occupants.
        double waitUntilTime = waitSrc.getWaitTime(simTime, genRandomSeed(agent, simTime));
        return new WaitGoalInstance(this, waitUntilTime);
    }
    
    private static long genRandomSeed(OccAgent oa, double currTime) {
        // The cast truncates, so begins at 12.1 and 12.9 by the same occupant give the same seed.
        return oa.getOcc().rseed ^ s_delaySeed ^ (long)currTime;
    }

}
