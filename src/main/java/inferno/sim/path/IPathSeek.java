package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * A single point/segment along an IPath.
 * 
 */
public interface IPathSeek extends Cloneable
{
  public IPathSeek clone();
  
  /**
   * @param currPos The current position of the walker
   * @param radius The radius of the walker
   * @return The point which the walker should move towards.
   */
  public TriPoint updateSeekPt(TriPoint currPos, double radius, Mesh mesh);
  
  /**
   * @return The last-updated seek point.
   */
  public TriPoint getSeekPt();
  
  public boolean updateVisibility(TriPoint currPos, double radius, Mesh mesh);
  
  public double getObstructionDist();
  
  public default boolean isVisible()
  {
    return Double.isInfinite(getObstructionDist());
  }
  
  public boolean isVirtual(ANode node);
    

  public Vector3d getPredictDir();
  
  public Pair<ANode, DoorDir> getTargetDoor();
}
