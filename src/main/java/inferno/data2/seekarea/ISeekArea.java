package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.util.Collection;

/**
 * Represents a location in the building that an occupant is seeking for the purposes of an idle goal.
 * The main purpose is to be able to call getIdleSteer().
 */
public interface ISeekArea {
   /**
    * Checks if this ISeekArea has the "exact" same attributes as the passed area.
    * @param obj an Object of the same type
    * @return true if they are the same, false otherwise
    */
   public boolean isEqual(ISeekArea obj);

   /**
    * Gets the idle steer.
    * @param kb
    * @param agent the occupant to steer
    * @return a new instance of a steering behavior to seek the area
    */
   public ISteeringBehavior getIdleSteer(KB kb, OccAgent agent);

   /**
    * Checks if all rooms in the seek area should be filled with detach occupants.
    * @param kb
    * @param agent the occupant that is detaching
    * @return true if rooms in the seek area should be filled
    */
   public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent);

   /**
    * Gets the rooms this seek area is based on
    * @return the rooms; potentially empty
    */
   public Collection<ANode> getDestinationRooms();

   /**
    * Gets the destination loc
    * @param kb
    * @return the destination loc; can be null
    */
   public TriPoint getDestinationLoc(KB kb, OccAgent occ);

   /**
    * Checks if this seek area requires an urgent response
    * @param kb
    * @param occ
    * @return true if the seek area is "urgent"
    */
   public boolean isUrgent(KB kb, OccAgent occ);

   /**
    * Checks if a point is in the seek area or not.
    * @param kb the knowledge base
    * @param p the point to check
    * @return true if the seek area contains the point
    */
   public boolean contains(KB kb, TriPoint p);
}
