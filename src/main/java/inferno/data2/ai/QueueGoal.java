/*
 * Drives an agent through a queue chosen by a QMetaQueue. The goal holds only the source queue;
 * begin creates an Instance that waits until the agent's process time, asks the source queue for a
 * ProcessOption, registers the agent with that option's parent queue, and then steers toward the
 * agent's slot with a LocallyQuickest planner. The instance moves through NO_PATH_CHOSEN,
 * QUEUE_CHOSEN, FAILED and REACHED. Once a queue is chosen, the parent queue answers every
 * question about slot position, idling, readiness, progress and interruption. The instance also
 * remembers the last slot it saw so that update can report the area just vacated.
 */
package inferno.data2.ai;

import inferno.data2.QMetaQueue;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Supplier;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class QueueGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Equality and the hash code depend only on this queue, so two goals built on the same queue
     * are interchangeable.
     */
    public final QMetaQueue qSrc;
    private final boolean useShortestPlanner = false;
    
    public QueueGoal(QMetaQueue qSrc) {
        this.qSrc = qSrc;
    }
    
    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal goals hash alike; a null queue
        // contributes 0.
        int result = 1714717917;
        result += Objects.hashCode(qSrc);
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain QueueGoal.
        if (!obj.getClass().equals(getClass())) {
            return false;
        }
        final QueueGoal qg = (QueueGoal) obj;
        return false
                || Objects.equals(qSrc, qg.qSrc);
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this, agent, kb);
    }
    
    public static class Instance implements ISeekGoalInstance {
        private static final long serialVersionUID = 1L;
        
        private final QueueGoal d_queueGoal;

        /**
         * REACHED is the only terminal state; FAILED is not terminal, so isReached never reports
         * success for a failed entry.
         */
        private enum State {
            
            NO_PATH_CHOSEN(false),
            QUEUE_CHOSEN(false),
            FAILED(false),
            REACHED(true);
            
            public final boolean terminal;
            
            private State(boolean isTerminal) {
                this.terminal = isTerminal;
            }
            
        }
        
        private State d_state = State.NO_PATH_CHOSEN;
        
        /**
         * Null until choosePath gets an option with a chosen queue, and set back to null on
         * failure; every QUEUE_CHOSEN branch relies on it being non-null.
         */
        private QMetaQueue.ProcessOption d_choice;
        /**
         * Simulation time at the choice plus the option's wait time; for example, a choice at 120
         * with waitTime 30 gives 150, which getIdleInfo reports as the idle end.
         */
        private double d_estEndTime;
        /**
         * Earliest simulation time at which a queue may be chosen, fetched once when the instance
         * is built.
         */
        private double d_processTime;
        /**
         * Slot seen by the previous update call, used to detect that the agent was moved to a new
         * slot.
         */
        private TriPoint d_currSpot;

        /**
         * Not serialized; getProgress rebuilds it on every call.
         */
        private transient IProgressNote d_progress;
        
        public Instance(QueueGoal queueGoal, OccAgent occ, KB kb) {
            d_queueGoal = queueGoal;
            d_state = State.NO_PATH_CHOSEN;
            d_processTime = d_queueGoal.qSrc.getProcessTime(kb, occ);
        }
        
        /**
         * Handles three outcomes. A null option means FAILED. An option with a chosen queue is
         * stored and registered with its parent queue; the state becomes QUEUE_CHOSEN unless the
         * option is temporary, in which case it stays NO_PATH_CHOSEN and a later call chooses
         * again. An option without a chosen queue changes nothing, so the choice is retried.
         */
        private void choosePath(KB kb, OccAgent occ) {
            //choose a path from the parent queue and store the results
            QMetaQueue.ProcessOption successfulOption = d_queueGoal.qSrc.processOccupant(kb, occ);
            if (successfulOption == null) {
                this.d_state = State.FAILED;
                this.d_choice = null;
            } else if (successfulOption.chosenQ != null) {
                this.d_choice = successfulOption;
                this.d_estEndTime = kb.getCurrentSimTime() + this.d_choice.waitTime;
                this.d_choice.parentQ.addUnprocessedOccupant(occ, successfulOption);
                if (!successfulOption.temporary) {
                    this.d_state = State.QUEUE_CHOSEN;
                } 
            }
        }
        
        @Override
        public IdleInfo getIdleInfo(KB kb, OccAgent occ) {
            // Reports the estimated end time only while the agent idles in its chosen queue; null
            // means not idle. Before a choice, or after a failure, the idle status is unknown.
            switch (d_state) {
            case FAILED:
                //failed to enter!
                //TODO trigger something so the agent doesn't just idle forever
                return IGoalInstance.UNKNOWN_IDLE_STATUS;
            case NO_PATH_CHOSEN:
                return IGoalInstance.UNKNOWN_IDLE_STATUS;
            case QUEUE_CHOSEN:
                if (isIdlingInQueue(kb, occ)) {
                    return new IdleInfo(d_estEndTime);
                }
                return null;
            case REACHED:
                return null;
            default:
                assert false;
                return null;
            }
        }
        
        @Override
        public boolean canInterrupt(KB kb, OccAgent occ) {
            // Interruption is refused until a queue has been chosen; after that the parent queue
            // decides.
            if (d_choice == null || d_choice.parentQ == null) {
                return false;
            }
            return d_choice.parentQ.canInterruptOccupant(occ);
        }
        
        @Override
        public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent occ) {
            // Expects canInterrupt to have returned true, since it dereferences d_choice. The
            // agent is marked for removal from the queue before the default interrupt runs.
            d_choice.parentQ.markRemoveOccupant(occ);
            return ISeekGoalInstance.super.interrupt(kb, occ);
        }
        
        @Override
        public ISeekGoal getGoal() {
            return d_queueGoal;
        }
        
        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
            switch (d_state) {
            case NO_PATH_CHOSEN:
                return isTimeToChoose(kb);
            case QUEUE_CHOSEN:
                return d_choice.parentQ.shouldOccupantUpdateSteering(occ, d_choice.leader);
            //TODO for QUEUE_CHOSEN, return true when stationary inside queue move area or semi-stationary in queue AND not known
            default:
                return false;
            }
        }
        
        private boolean isTimeToChoose(KB kb) {
            // Compares the current time against d_processTime with a tolerance of 1e-06.
            return theUtil.ge(kb.getCurrentSimTime(), d_processTime, 1e-06);
        }
        
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            // Supplier, so the idle wander-in-place behaviour around the current location is built
            // only on paths that return it.
            final Supplier<ISteeringBehavior> getIdleSteerInPlace = () -> SteerUtil.newIdleSteer(kb, occ, () -> new Wander(), () -> new Pair<>(occ.getLoc(), null));
            if (this.d_state == State.NO_PATH_CHOSEN) {
                if (isTimeToChoose(kb)) {
                    choosePath(kb, occ);
                }
            }
            // Reached before the process time, after a temporary option, after failure and after
            // REACHED; the agent wanders in place.
            if (this.d_state != State.QUEUE_CHOSEN) {
                //no queue chosen or failed: just idle indefinitely
                return getIdleSteerInPlace.get();
            }

            // May be null once the queue has processed the agent; the idling check below catches
            // that before the planner sees it.
            final TriPoint tp = d_choice.parentQ.getOccupantTriPoint(occ, d_choice.leader);
            if (isIdlingInQueue(kb, occ, tp)) {
                //close enough to position but cannot know: idle
                return getIdleSteerInPlace.get();
            }
            
            //use Locally-Quickest!
            final IPathPlanner pathPlanner = new LocallyQuickest(occ, new LocalTimeEstimate.QueueSizes(), new PointTarget(tp));

            return SteerUtil.newSeekSteer(kb, occ, pathPlanner);
        }
        
        private boolean isIdlingInQueue(KB kb, OccAgent occ) {
            // Needs d_choice to be set; it is called only from the QUEUE_CHOSEN branch of
            // getIdleInfo.
            return isIdlingInQueue(kb, occ, d_choice.parentQ.getOccupantTriPoint(occ, d_choice.leader));
        }
        
        private boolean isIdlingInQueue(KB kb, OccAgent occ, TriPoint queuePos) {
            return queuePos == null //at destination! in static queue? //note that queuePos=null if queue has been processed, so even with a queue choice we might get null
                    || d_choice.parentQ.isOccupantIdling(occ);
        }
        
        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            //just return the seek area of the current position
            return getSeekArea(kb, occ);
        }
        
        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            // Switches to REACHED when the parent queue reports the agent ready; because REACHED
            // is never left, later calls return true without asking the queue again.
            if (d_state == State.QUEUE_CHOSEN && d_choice.parentQ.getOccupantReady(occ, true)) {
                d_state = State.REACHED;
            }
            return d_state.terminal;
        }
        
        @Override
        public void doorCrossed(OccAgent occ, DoorQueue crossedDoor) {
        }
        
        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            final ISeekArea seekArea;
            switch (d_state) {
            case QUEUE_CHOSEN:
                // A dynamic queue keeps a steering destination per occupant; a null value means
                // there is none, and the switch falls through to the agent's current area.
                TriPoint storedDest = d_choice.parentQ.getLastKnownSteeringDest(occ, d_choice.leader);
                if (storedDest != null) {
                    //queue is dynamic: use most recent point
                    seekArea = toArea(storedDest);
                    break;
                }
                //intend to fall through to default: use current area as point
                //NOTE could use d_currSpot but it might be slightly out-of-date
            default:
                seekArea = IGoalInstance.getCurrentAreaAsPoint(kb, occ);
            }
            return seekArea;
        }

        private static ISeekArea toArea(TriPoint pointInLine) {
            // Builds a point area around the slot, with the 0.2 tolerance the note below
            // questions.
            return new PointSeekArea(pointInLine, 0.2, 0); //TODO make epsilon more reasonable? use TOL?
        }
        
        @Override
        public ISeekArea update(KB kb, OccAgent occ) {
            // Returns the previous slot's area only when the slot has moved by more than 1e-06.
            // The first call returns null because there is no previous slot, and every state other
            // than QUEUE_CHOSEN also returns null.
            if (d_state == State.QUEUE_CHOSEN) {
                assert d_choice != null;
                TriPoint tp = d_choice.parentQ.getOccupantTriPoint(occ, d_choice.leader);
                ISeekArea oldArea = null;
                if (d_currSpot != null && !d_currSpot.tolEquals(tp, 1e-06)) {
                    //moving to a new position: return the old position (for PI delta computations)
                    oldArea = toArea(d_currSpot);
                }
                // Stored even when unchanged, so the next call compares against the latest slot.
                d_currSpot = tp;
                return oldArea;
            }
            return null;
        }
        
        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            //delegate to queue
            switch (d_state) {
            // A failed entry reports no progress, a chosen queue reports whatever the parent queue
            // says, and every other state reports progress.
            case FAILED:
                d_progress = IProgressNote.NOT_PROGRESSING;
                break;
            case QUEUE_CHOSEN:
                d_progress = d_choice.parentQ.checkProgress();
                break;
            default:
                //to ensure we get notified at the real parent queue
                d_progress = IProgressNote.PROGRESSING;
                break;
            }
            
            return d_progress;
        }
        
    }
}
