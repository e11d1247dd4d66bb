/*
 * Holds a list of occupant targets plus distance and priority preferences. getIdleSteer builds an
 * OccTargetSteeringBehavior from these and keeps it. getDestinationLoc and contains then consult
 * that behavior's current target. Until getIdleSteer has been called they return null and false.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.OccTarget;
import inferno.data2.TriPoint;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.OccTargetGoal;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Seek Area consisting of a list of occupant targets and preferences on how they should be traversed
 */
public class OccTargetsSeekArea extends ASeekArea {
   private static final long serialVersionUID = 1L;

   /**
    * Targets to visit.
    */
   public final List<OccTarget> targets;
   /**
    * Distance preference. Passed to {@link OccTargetSteeringBehavior}
    */
   public final OccTargetGoal.DistancePref distPref;
   /**
    * Priority preference. Passed to {@link OccTargetSteeringBehavior}
    */
   public final OccTargetGoal.PriorityPref priorityPref;

   /** Current behavior of the detach occupant, used to detect what the current target was. */
   private OccTargetSteeringBehavior d_behavior;

   public OccTargetsSeekArea(OccTargetGoal.DistancePref distPref, OccTargetGoal.PriorityPref priorityPref, List<OccTarget> targets, int options) {
      super(options);
      this.distPref = distPref;
      this.priorityPref = priorityPref;
      this.targets = targets;
   }

   @Override
   public boolean isEqual(ISeekArea obj) {
      if (obj == this) {
         return true;
      }

      if (!super.isEqual(obj)) {
         return false;
      }

      final OccTargetsSeekArea tsa = (OccTargetsSeekArea) obj;
      // The preferences are compared by reference, and the target lists with GoalUtil.setsEqual.
      return tsa.distPref == this.distPref
            && tsa.priorityPref == this.priorityPref
            && GoalUtil.setsEqual(tsa.targets, this.targets);
   }

   @Override
   public OccTargetSteeringBehavior getIdleSteer(KB kb, OccAgent occ) {
      // Each call replaces the stored behavior, so later destination and containment queries
      // follow the most recently created behavior.
      d_behavior = new OccTargetSteeringBehavior(kb, occ, distPref, priorityPref, targets);
      return d_behavior;
   }

   @Override
   public Collection<ANode> getDestinationRooms() {
      return Collections.emptyList();
   }

   @Override
   public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
      if (d_behavior == null) {
         return null;
      }

      // The current target can be null, in which case no destination is reported.
      OccTarget target = d_behavior.getCurrentTarget();
      if (target != null) {
         return target.location;
      }
      return null;
   }

   @Override
   public boolean contains(KB kb, TriPoint p) {
      if (d_behavior == null) {
         return false;
      }
      OccTarget target = d_behavior.getCurrentTarget();
      if (target != null) {
         // Containment is delegated to the seek area of the current target, so the answer changes
         // as the behavior moves from one target to the next.
         return target.asSeekArea().contains(kb, p);
      }
      return false;
   }
}
