/*
 * Steers a walker toward the nearest travellable point on an exit door's edges, and falls back to
 * a fixed backup point when that point is blocked. updateSeekPt picks the closest point and stores
 * it as the current seek point. updateVisibility then measures the obstruction to that point,
 * switching to the backup point if needed, and getObstructionDist and isVisible report the stored
 * distance. The predicted direction is computed once from the door's middle edge and then cached.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * Specialized door seek used for exiting.
 */
public class ExitSeek implements IPathSeek, Serializable
{
  private static final long serialVersionUID = 1L;

  public final ANode              door;

  private final TriPoint          d_backupPt;
  private final double            d_radius;
  private final Predicate<WingedEdge>   d_edgeFilter;
  private TriPoint                d_currEdgeSeek;
  private Vector3d                d_seekDir;
  private boolean                 d_seekDirCalced = false;
  /**
   * Positive infinity means unobstructed, since isVisible tests for infinity, so a new seek starts
   * out visible.
   */
  private double                  d_obstDist;

  public ExitSeek(Mesh mesh, ANode door, TriPoint backupPt, double radius, Predicate<WingedEdge> edgeFilter)
  {
    this.door = door;
    d_backupPt = backupPt;
    d_radius = radius;
    d_edgeFilter = edgeFilter;
    d_obstDist = Double.POSITIVE_INFINITY;
    // Until updateSeekPt runs, the walker seeks the backup point.
    d_currEdgeSeek = backupPt;
  }

  @Override
  public ExitSeek clone()
  {
    try
    {
      // The copy is shallow, so it shares the door, backup point, filter and any cached direction
      // vector with the original.
      return (ExitSeek) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }

  @Override
  public TriPoint updateSeekPt(TriPoint currLoc, double radius, Mesh mesh)
  {
    // search all travellable edges of the door for the nearest point
    WingedEdge edge = null;
    Point3d nearpt = null;
    double nearDistSq = Double.MAX_VALUE;

    for (WingedEdge e : door.getDoorEdges())
    {
      // Travellability is judged with the radius given to the constructor, not the radius
      // argument.
      if (!mesh.isEdgeTravellable(e, d_radius))
        continue;

      Point3d pt = Inter3D.nearestPointOnLineSeg(e.base.n1.p, e.base.n2.p, currLoc.p);
      double distSq = currLoc.p.distanceSquared(pt);
      if (distSq < nearDistSq)
      {
        nearDistSq = distSq;
        nearpt = pt;
        edge = e;
      }
    }

    // At least one door edge must be travellable, or no edge is chosen.
    assert edge != null;
    // Whichever side triangle exists is used to anchor the point on the edge.
    Tri tri = (edge.t1 != null) ? edge.t1 : edge.t2;
    d_currEdgeSeek = mesh.getUnobstructedPointOnEdge(d_radius, new TriPoint(tri, nearpt, edge), edge);
    assert d_currEdgeSeek != null;

    return d_currEdgeSeek;
  }

  @Override
  public TriPoint getSeekPt()
  {
    return d_currEdgeSeek;
  }

  @Override
  public boolean updateVisibility(TriPoint currLoc, double radius, Mesh mesh)
  {
    d_obstDist = mesh.getPathObstructionDist(currLoc, d_currEdgeSeek, radius, d_edgeFilter);

    if (!isVisible())
    {
      // The backup point stays as the seek point until the next updateSeekPt, so the result is
      // true only if the backup point is unobstructed.
      d_currEdgeSeek = d_backupPt;
      d_obstDist = mesh.getPathObstructionDist(currLoc, d_currEdgeSeek, radius, d_edgeFilter);
    }
    return isVisible();
  }

  @Override
  public double getObstructionDist()
  {
    return d_obstDist;
  }

  @Override
  public Vector3d getPredictDir()
  {
    if (!d_seekDirCalced)
    {
      // The middle edge is used, for example index 2 of 5 edges, and the flag keeps the direction
      // from being recomputed.
      WingedEdge edge = door.getDoorEdges().get(door.getDoorEdges().size() / 2);
      assert edge.t1 == null || edge.t2 == null;
      Tri prevTri = (edge.t1 != null) ? edge.t1 : edge.t2;
      d_seekDir = DoorSeek.calcDoorPredictDir(door, door.getDoorEdges(), prevTri, false);
      d_seekDirCalced = true;
    }

    return d_seekDir;
  }

  @Override
  public boolean isVirtual(ANode node)
  {
    return false;
  }

  @Override
  public Pair<ANode, DoorDir> getTargetDoor()
  {
    return new Pair(door, DoorDir.getExitDir(door));
  }

} // end class ExitSeek
