package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * A path that has only a portion stored locally.
 */
public class PartialPath implements IPath, Serializable
{
  static final long serialVersionUID = 1L;

  /** The portion of the path which is stored locally */
  private final IPath d_headPath;

  /** The estimated length of the portion of the path which is not stored locally */
  private double d_estTailDist;
  
  /** Points following the head path; the first one is skipped when seeking. */
  private TriPoint[] d_tailPts;
  
  public PartialPath(final IPath headPath, TriPoint[] tailPts, final double estTailDist)
  {
    d_headPath = headPath;
    d_tailPts = tailPts;
    d_estTailDist = estTailDist;
  }

  @Override
  public AStar.DebugInfo getDebugInfo()
  {
    return d_headPath.getDebugInfo();
  }
  
  public double getLocalDist()
  {
    return d_headPath.length(true);
  }

  public double getTailDist()
  {
    return d_estTailDist;
  }

  @Override
  public int getNumPoints(final boolean fuzzy)
  {
    int numPoints = d_headPath.getNumPoints(fuzzy);
    if (fuzzy)
      numPoints += Math.max(d_tailPts.length - 1, 0);
    
    return numPoints;
  }

  @Override
  public IPathSeek pointAt(int ix)
  {
    int crossIx = d_headPath.getNumPoints(true);
    if (ix < crossIx)
      return d_headPath.pointAt(ix);
    else
    {
      TriPoint tp = d_tailPts[ix - crossIx + 1];
      return new WaypointSeek(tp, Filters.acceptAll(WingedEdge.class));
    }
  }
  
  @Override
  public double length(final boolean fuzzy)
  {
    double len = d_headPath.length(fuzzy);
    if (fuzzy)
      len += getTailDist();
    
    return len;
  }

  @Override
  public double fuzzyLength()
  {
    return d_headPath.fuzzyLength() + getTailDist();
  }

  @Override
  public Pair<ANode, DoorDir> getTargetDoor()
  {
    return d_headPath.getTargetDoor();
  }
  

  @Override
  public String toString()
  {
    return String.format("PartialPath[length=%.2f,localDist=%.2f,tailDist=%.2f]", length(true), d_headPath.length(true), d_estTailDist);
  }
}
