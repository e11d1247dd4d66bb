package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.util.IdSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * The WaitUntilTaggedGoal completes when certain criteria are met regarding
 * the presence of taggings.
 * 
 * This goal will complete when every OccSource matching {@code occSourceFilter}
 * is finished, and there are some tags matching {@code tagFilter} that satisfy
 * the {@code occFilter} criteria.
 * 
 * The occFilter selects a set of agents; the tagFilter selects a set of tags.
 * When this goal is completed every single agent selected by the occFilter
 * must be tagged by at least one of the selected tags.
 * 
 */
public class WaitUntilTaggedGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;
    
    public final Predicate<OccSource> occSourceFilter;
    public final Predicate<OccAgent> occFilter;
    public final Predicate<Tag> tagFilter;
    
    // keep track of when our last result of finished was, to improve performance
    private double d_calcTime = Double.NEGATIVE_INFINITY;
    private boolean d_finished = false;
    
    public WaitUntilTaggedGoal(
            Predicate<OccSource> occSourceFilter, 
            Predicate<OccAgent> occFilter,
            Predicate<Tag> tagFilter) {
        this.occSourceFilter = occSourceFilter;
        this.occFilter = occFilter;
        this.tagFilter = tagFilter;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj == this 
                || obj instanceof WaitUntilTaggedGoal 
                && ((WaitUntilTaggedGoal) obj).occSourceFilter.equals(occSourceFilter) 
                && ((WaitUntilTaggedGoal) obj).occFilter.equals(occFilter)
                && ((WaitUntilTaggedGoal) obj).tagFilter.equals(tagFilter);
    }
    
    @Override
    public int hashCode() {
        // Operator precedence makes this the constant XORed with the sum of the three hashes. It
        // uses the same fields as equals, so equal goals hash alike.
        return 0x5483fe5 ^ occSourceFilter.hashCode() + occFilter.hashCode() + tagFilter.hashCode();
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }
    
    public static class Instance implements IIdleGoalInstance {
        private static final long serialVersionUID = 4771359501271989083L;
        
        private WaitUntilTaggedGoal waitUntilTaggedGoal;
        
        public Instance(WaitUntilTaggedGoal waitUntilTaggedGoal) {
            this.waitUntilTaggedGoal = waitUntilTaggedGoal;
        }

        @Override
        public WaitUntilTaggedGoal getGoal() {
            return waitUntilTaggedGoal;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return true;
        }

        @Override
        public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
            // No seek area is returned, and the instance itself is the resume packet. resume
            // ignores the packet.
            return new Pair<ISeekArea, Serializable>(null, this);
        }

        @Override
        public boolean resume(KB kb, OccAgent agent, Object resumePacket) {
            return true;
        }

        @Override
        public void doorCrossed(OccAgent occ, DoorQueue door) {
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return IProgressNote.NOT_PROGRESSING;
        }

        @Override
        public synchronized void preMove(KB kb, OccAgent agent, double dt) {
            // make sure calculating finished status is either computationally cheap, or as lazily
            // as possible, to keep performance from tanking.
            
            if (waitUntilTaggedGoal.d_calcTime == kb.getCurrentSimTime()) return;
            waitUntilTaggedGoal.d_calcTime = kb.getCurrentSimTime();
            waitUntilTaggedGoal.d_finished = calcFinished(kb);
        }
        
        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // This returns false until the first preMove has run, and otherwise the result from
            // the latest preMove.
            return waitUntilTaggedGoal.d_finished;
        }

        @Override
        public double getEndTime(KB kb) {
            // There is no time limit; only the tagging criteria end the goal.
            return Double.POSITIVE_INFINITY;
        }
        
        /**
         * Checks if the goal is now finished.
         * @param kb the KB
         * @return whether the goal is now finished
         */
        private boolean calcFinished(KB kb) {
            double simTime = kb.getCurrentSimTime();
            // A never-matching source filter cannot block completion, so the scan is skipped.
            if (!Predicates.alwaysFalse(waitUntilTaggedGoal.occSourceFilter)) {
                for (OccSource os : theUtil.filter(kb.getOccSources(), waitUntilTaggedGoal.occSourceFilter)) {
                    // A single unfinished selected source keeps the goal open.
                    if (!os.isFinished(simTime)) return false;
                }
            }
            
            if (Predicates.alwaysTrue(waitUntilTaggedGoal.occFilter)) {
                // every agent is selected, so the number of people tagged by the
                // selected tags must equal the total number of people
                IdSet<OccAgent> taggedAgents = new IdSet<>();
                for (Tag tag : kb.getTags()) {
                    if (waitUntilTaggedGoal.tagFilter.test(tag)) 
                        taggedAgents.addAll(tag.getTaggedAgents());
                }
                // This counts every agent that has ever existed, not only those present now.
                return (taggedAgents.size() == kb.getAllAgentsEver().size());
            } else {
                if (!Predicates.alwaysFalse(waitUntilTaggedGoal.occFilter)) {
                    // if The occFilter is NEVER, then no need to check this part
                    List<Tag> tags = new ArrayList<>(theUtil.filter(kb.getTags(), waitUntilTaggedGoal.tagFilter));
                    for (OccAgent agent : theUtil.filter(kb.getAllAgentsEver(), waitUntilTaggedGoal.occFilter)) {
                        // If no tag passes the filter, any selected agent makes this fail.
                        if (tags.stream().noneMatch(t -> t.isTagged(agent))) return false;
                    }
                }
            }
            
            // This is reached when no agents are selected, or when every selected agent is tagged.
            return true;
        }
    }
    
}
