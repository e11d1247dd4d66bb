package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Interface to an actor which plans a strategy - choosing destinations (probably room nodes
 * - and building a path which gets the agent near those destinations.
 */
public interface IPathPlanner
{

  public interface IStatus extends Serializable
  {
  }

  /**
   * Updates the planner. The return value is true if a path change occurs.
   * <p>
   * Called if position changes or the simulation itself changes. The planner may choose new
   * goals, new paths, or leave things as they are.
   * 
   * @param isDirty
   *          True if structure changes have occurred since the last move
   */
  public boolean update(KB kb, OccAgent occ, boolean isDirty);

  public IPath getPath(KB kb, OccAgent occ, boolean isDirty);

  /**
   * Returns status info or null.
   */
  public IStatus getStatus(KB kb, OccAgent occ);

  /**
   * Notification of agent crossing a door.
   */
  public void doorCrossed(double time, OccAgent occ, DoorQueue door);

  /**
   * Supplies a filter to supplement new transient edge temporary blacklisting and transient obstacles. (ie
   * avoiding the door edge the agent just crossed thru and several recently passed edges, in case a different edge experienced a mesh
   * change.)
   */
  public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent occ);
    
  /**
   * If this planner recognizes the new room and wishes to change it's active planning area to the new room (or region),
   * it should recompute goals. 
   */
  default public void setRoom(ANode room, OccAgent occ)
  { // noop by default
  }
}
