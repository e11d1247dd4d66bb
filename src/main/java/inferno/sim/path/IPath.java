/*
 * Abstracts a computed route: indexed seek points, a target door, and point counts and lengths
 * taken fuzzy or exact.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import thunderheadeng.util.Pair;

public interface IPath
{
  public int getNumPoints(final boolean fuzzy);
  
  public IPathSeek pointAt(int ix);
  
  public Pair<ANode, DoorDir> getTargetDoor();
  
  public double length(final boolean fuzzy);
  
  /**
   * Difference between fuzzy and exact length.
   */
  public default double fuzzyLength()
  {
    return length(true) - length(false);
  }
  
  public default AStar.DebugInfo getDebugInfo()
  {
    return null;
  }
}
