/*
 * Sends an occupant into an elevator car and keeps it there until the car is done. begin gathers
 * the car nodes: nodes with an elevator level whose elevator is in the chosen list, or in all of
 * the model's elevators. While the occupant is outside a car, the instance steers it toward the
 * quickest car room. Once it is in a car, it idles, reports unknown idle status, cannot be
 * interrupted and counts as progressing. The goal is reached when the elevator of the occupant's
 * car has that car's level as its target level.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.IElevator;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Goal of taking one of the given elevators (any elevator if so set): the occupant walks into an elevator car
 * and rides it; the goal is reached when the car is at the elevator's discharge level.
 */
public class ElevatorGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean d_anyElevator;
    /**
     * The elevators given by the user; ignored when any elevator may be used.
     */
    private final List<IElevator> d_elevators;

    public ElevatorGoal(KB kb, boolean anyElevator, List<IElevator> elevators) {
        d_anyElevator = anyElevator;
        d_elevators = elevators;
    }

    public boolean useAnyElevator() {
        return d_anyElevator;
    }

    public List<IElevator> getElevators() {
        return d_elevators;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public Instance begin(KB kb, OccAgent agent) {
        // Chosen once per instance, so later changes to the model's elevator list do not reach a
        // running instance.
        List<IElevator> elevators = d_anyElevator ? kb.getElevatorModel().getElevators() : d_elevators;
        List<ANode> cars = new ArrayList<>();
        for (ANode node : kb.getNodes()) {
            // Example: with elevators [E1] and nodes n1 on a level of E1, n2 on a level of E2 and
            // n3 with no elevator level, only n1 becomes a car.
            if (node.getElevatorLevel() != null && elevators.contains(kb.getElevatorModel().findElevator(node.getElevatorLevel()))) {
                cars.add(node);
            }
        }
        return new Instance(this, elevators, cars);
    }

    public static class Instance implements ISeekGoalInstance {
        private static final long serialVersionUID = 1L;

        private final ElevatorGoal d_goal;
        private final List<IElevator> d_elevators;
        /** The elevator car nodes (one per served level) */
        private final List<ANode> d_cars;
        /**
         * Whether the occupant was in a car at the last update; compared against the current node
         * to spot entering or leaving a car.
         */
        private boolean d_inCar;
        /**
         * Previous progress note, passed back to getSeekProgress; transient, so it is null after
         * deserialization and progress tracking restarts.
         */
        private transient IProgressNote d_progress;

        public Instance(ElevatorGoal goal, List<IElevator> elevators, List<ANode> cars) {
            d_goal = goal;
            d_elevators = elevators;
            d_cars = cars;
        }

        @Override
        public ElevatorGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISeekArea update(KB kb, OccAgent agent) {
            // lets profiles that may use elevators only from their behavior path through these
            agent.setAllowedElevators(d_elevators);
            d_inCar = d_cars.contains(agent.getOcc().curNode);
            return null;
        }

        /** Entering a car changes from walking to riding. */
        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
            return d_cars.contains(agent.getOcc().curNode) != d_inCar;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Set again here so the restriction is in place when the new steering is built.
            agent.setAllowedElevators(d_elevators);
            if (d_cars.contains(agent.getOcc().curNode)) {
                return SteerUtil.newIdleSteer(kb, agent);
            }
            // Seeks the car rooms by locally quickest route, with queue sizes in the time
            // estimate.
            return SteerUtil.newSeekSteer(kb, agent, new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(), new RoomTarget(d_cars)));
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            ANode node = agent.getOcc().curNode;
            // Outside a car the goal cannot be reached, whatever the elevators are doing.
            if (!d_cars.contains(node)) {
                return false;
            }
            IElevator elevator = kb.getElevatorModel().findElevator(node.getElevatorLevel());
            // Compares the level objects by reference; a car node whose level no longer maps to an
            // elevator is never reached.
            return elevator != null && elevator.getTargetLevel() == node.getElevatorLevel();
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // The car rooms are reported as the seek area reached.
            return getSeekArea(kb, agent);
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent agent) {
            return new RoomSeekArea(d_cars);
        }

        /** Riding is idle; its end is not known. */
        @Override
        public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            return d_cars.contains(agent.getOcc().curNode) ? IGoalInstance.UNKNOWN_IDLE_STATUS : null;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            // Only a walking occupant may be interrupted; one riding a car may not.
            return !d_cars.contains(agent.getOcc().curNode);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            // Riding counts as progress, so an occupant waiting in a moving car is not treated as
            // stuck.
            if (d_cars.contains(agent.getOcc().curNode)) {
                return IProgressNote.PROGRESSING;
            }
            // Walking progress is judged against the note from the previous call.
            d_progress = GoalUtil.getSeekProgress(kb, agent, d_progress);
            return d_progress;
        }
    }
}
