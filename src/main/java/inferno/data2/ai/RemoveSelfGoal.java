/*
 * Immediate idle goal that removes its agent: the instance tags the agent with PredefTag.REMOVED
 * when it ends, then defers to the default end, and it always reports itself terminal.
 */
package inferno.data2.ai;

import inferno.data2.PredefTag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Simply removes the agent when started and delivers no action.
 */
public class RemoveSelfGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Get the sole instance of the goal.
     */
    public static final RemoveSelfGoal INSTANCE = new RemoveSelfGoal();
    
    private RemoveSelfGoal() {
    }
    
    /**
     * Deserialization returns the shared instance, so identity comparisons with INSTANCE keep
     * working because the class does not override equals.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }
    
    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public RemoveOccGoalInstance begin(KB kb, OccAgent agent) {
        return new RemoveOccGoalInstance(this);
    }
    
    protected static class RemoveOccGoalInstance implements IImmediateGoalInstance, Serializable {
        static final long serialVersionUID = 1L;

        private final RemoveSelfGoal d_goal;
        
        public RemoveOccGoalInstance(RemoveSelfGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }
        
        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            // The tag is applied when the goal ends, not when it begins.
            kb.tag(PredefTag.REMOVED, occ);
            return IImmediateGoalInstance.super.end(kb, occ);
        }
        
        @Override
        public boolean isAlwaysTerminal() {
            return true;
        }
    }

}
