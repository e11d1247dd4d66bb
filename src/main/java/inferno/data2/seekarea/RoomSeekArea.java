/*
 * Defines a seek area made of a collection of rooms that an occupant is kept inside while idle.
 * getIdleSteer hands SteerUtil two suppliers: one builds the wander calculation, which first scans
 * the occupant's pending goals to decide whether to avoid all doors, and the other gives a
 * fallback point inside a room. Equality, containment and urgency all derive from the room
 * collection plus the inherited option flags.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.RoomGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.SeekPathAwayFromDoors;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Seek area with rooms.
 */
public class RoomSeekArea extends ASeekArea {
   private static final long serialVersionUID = 1L;

   /** Rooms to stay in */
   public final Collection<ANode> rooms;

   public RoomSeekArea(Collection<ANode> rooms) {
      // Default options fill the rooms on detach but do not mark the area urgent.
      this(rooms, OPT_FILL_ROOMS_ON_DETACH);
   }

   public RoomSeekArea(Collection<ANode> rooms, int options) {
      super(options);
      this.rooms = rooms;
   }

   @Override
   public boolean isEqual(ISeekArea obj) {
      if (obj == this) {
         return true;
      }

      if (!super.isEqual(obj)) {
         return false;
      }

      // The superclass check has already confirmed the same concrete class and options, so the
      // cast cannot fail here.
      final RoomSeekArea rsa = (RoomSeekArea) obj;
      return GoalUtil.setsEqual(rooms, rsa.rooms);
   }

   @Override
   public ISteeringBehavior getIdleSteer(KB kb, OccAgent agent) {
      return SteerUtil.newIdleSteer(kb, agent, () -> getIdleSeek(kb, agent), () -> getSfpeBackupPoint(kb, agent));
   }

   protected ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
      boolean avoidAllDoors = false;
      // Only occupants needing assistance scan the goals after the current one; a DetachGoal found
      // before any ISeekGoal makes the wander avoid every door.
      if (occ.getOcc().requiresAssistance) {
         BehaviorSim.BehaviorInProgress behavior = occ.getOcc().behaviorStack.peek();
         for (int m = behavior.goalIndex + 1; m < behavior.behavior.size(); ++m) {
            IGoal goal = behavior.behavior.get(m);
            if (goal instanceof DetachGoal) {
               avoidAllDoors = true;
               break;
            }
            else if (goal instanceof ChangeBehaviorGoal) {
               for (BehaviorSim b : ((ChangeBehaviorGoal) goal).getAllTargetBehaviors()) {
                  if (b.deepContainsAny(ISeekGoal.class)) {
                     break;
                  }
               }
            }
            else if (goal instanceof ISeekGoal) {
               break;
            }
         }
      }

      return getIdleSeek(kb, occ, avoidAllDoors);
   }

   protected ISeekCalc getIdleSeek(KB kb, OccAgent occ, boolean avoidAllDoors) {
      // A room qualifies for plain wandering only if its radius modifier is exactly 0 and its
      // occupant limit is finite; one qualifying room is enough to use WanderRoom for the whole
      // area.
      final Predicate<ANode> wanderFilter = r -> r.getRadiusModifier() != null && r.getRadiusModifier() == 0 && r.getMaxOccupants() != Integer.MAX_VALUE;
      ISeekCalc wander;
      if (rooms.stream().anyMatch(wanderFilter)) {
         wander = new WanderRoom(kb, occ, rooms, false);
      } else {
         wander = new SeekPathAwayFromDoors(kb, occ, avoidAllDoors);
      }
      // The room-goal planner is the backup that steers the occupant back if the wander leaves the
      // rooms.
      IPathPlanner backupPlanner = new RoomGoal(rooms).getPathPlanner(kb, occ);
      // Grouped occupants get the regroup variant so they also keep near their group.
      if (occ.getOcc().occupantGroup == null) {
         return new WanderRoomSafe(wander, rooms, backupPlanner);
      }
      else {
         return new RegroupPlanner.RegroupPlannerWanderRoomSafe(occ, kb, wander, rooms, backupPlanner);
      }
   }

   @Override
   public Collection<ANode> getDestinationRooms() {
      return rooms;
   }

   @Override
   public boolean isUrgent(KB kb, OccAgent occ) {
      if (super.isUrgent(kb, occ)) {
         return true;
      }
      
      // Any room with an elevator level makes the area urgent even without the urgent option.
      for (ANode node : rooms) {
         if (node.getElevatorLevel() != null) {
            return true;
         }
      }
      return false;
   }
   
   @Override
   public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
      // A room area has no single destination point; the idle steer uses getSfpeBackupPoint
      // instead.
      return null;
   }

   /**
    * Gets the backup point for the SFPE algorithm for the agent
    * @return the backup point
    */
   protected Pair<ITpSource, Vector3d> getSfpeBackupPoint(KB kb, OccAgent occ) {
      // Prefers the occupant's current room when it belongs to the area, otherwise the
      // collection's first room; an empty collection makes iterator().next() throw
      // NoSuchElementException.
      Supplier<ANode> getRoom = () -> {
         if (rooms.contains(occ.getOcc().curNode)) {
            return occ.getOcc().curNode;
         }
         else {
            return rooms.iterator().next();
         }
      };
      ANode seekRoom = getRoom.get();
      List<Tri> tris = seekRoom.getMesh();
      // A room with no mesh falls back to the occupant's own location.
      if (tris.isEmpty()) {
         return new Pair<>(occ.getLoc(), null);
      }

      // Otherwise the centre of the first mesh triangle is used, with no orientation.
      Tri tri = tris.get(0);
      return new Pair<>(new TriPoint(tri, tri.center), null);
   }

   @Override
   public boolean contains(KB kb, TriPoint p) {
      // Containment is decided by the room owning the point's triangle, not by geometry.
      return rooms.contains(p.tri.node);
   }
}
