/*
 * Lets path code ask whether a node was already visited.
 */
package inferno.sim.path;

import inferno.data2.ANode;

public interface IPathHistory
{
  public boolean isVisited(ANode node);
}
