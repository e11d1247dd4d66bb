package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Ordered seek points, with a path parameter t from 0 to 1 that is proportional to distance
 * travelled along the segments.
 */
public class Path implements IPath, Serializable
{
  static final long serialVersionUID = 1L;

  public interface Test
  {
    public boolean test(Path path, double t);
  }

  private ArrayList<IPathSeek>  d_path;
  private double[]              d_tForPt;
  private Double                memoLength     = null;
  private final transient AStar.DebugInfo d_debugInfo;

  public Path(ArrayList<IPathSeek> pts, AStar.DebugInfo debugInfo)
  {
    // A path needs at least a start and a goal.
    assert pts.size() >= 2;

    d_path = pts;
    d_debugInfo = debugInfo;
  }
  
  @Override
  public AStar.DebugInfo getDebugInfo()
  {
    return d_debugInfo;
  }
  
  public IPathSeek getGoal()
  {
    return d_path.get(d_path.size() - 1);
  }

  /**
   * Cached normalized arc length at each point. For segment lengths 3 and 1 this gives {0, 0.75,
   * 1}. A zero-length path maps every point to 0.
   */
  private double[] getTForPt()
  {
    if (d_tForPt == null)
    {
      d_tForPt = new double[d_path.size()];
      double length = length(true);
      if (length == 0)
        Arrays.fill(d_tForPt, 0);
      else
      {
        double lenAccum = 0;
        for (int i = 0; i < d_path.size(); i++)
        {
          if (i == 0)
            d_tForPt[i] = 0;
          else
          {
            final double lenSegI = length(i - 1);
            d_tForPt[i] = (lenAccum + lenSegI) / length;
            lenAccum += lenSegI;
          }
        }
      }
    }
    return d_tForPt;
  }
  
  @Override
  public Pair<ANode, DoorDir> getTargetDoor()
  {
    final IPathSeek goal = getGoal();
    if (goal == null)
      return null;
    else
      return goal.getTargetDoor();
  }

  @Override
  public IPathSeek pointAt(int ix)
  {
    return d_path.get(ix);
  }
  
  @Override
  public int getNumPoints(final boolean fuzzy)
  {
    return d_path.size();
  }
  
  public ArrayList<IPathSeek> getPoints()
  {
    return d_path;
  }

  @Override
  public double length(final boolean fuzzy)
  {
    // The total is summed once from the seek points and reused afterwards. The fuzzy flag does not
    // change it.
    if (memoLength == null)
    {
      double dTotal = 0.0;
      for (int i = 0; i < d_path.size() - 1; i++)
        dTotal += length(i);

      memoLength = dTotal;
    }
    return memoLength;
  }
  
  @Override
  public double fuzzyLength()
  {
    return 0;
  }

  /**
   * @return The length of a given segment, in world space.
   */
  public final double length(final int ixSeg)
  {
    Point3d ptA = d_path.get(ixSeg).getSeekPt().p;
    Point3d ptB = d_path.get(ixSeg + 1).getSeekPt().p;
    return ptA.distance(ptB);
  }

  /**
   * Gets the direction at a given value of 0<=t<=1
   */
  public Vector3d dirAt(double t)
  {
    // Capping t at 0.99 keeps the second sample at or below 1; the direction is a finite
    // difference over 1% of the path.
    final double tA = Math.min(t, 0.99);
    Point3d ptA = pointAt(tA);
    Point3d ptB = pointAt(tA + 0.01);

    Vector3d dir = new Vector3d(ptB);
    dir.sub(ptA);
    dir.normalize();

    return dir;
  }

  public TriPoint triPointAt(double t)
  {
    double[] tForPt = getTForPt();
    // tForPt is ascending, so binarySearch applies. A miss returns -(insertion)-1, so -result-2 is
    // the index before the insertion point. For example, t=0.5 in {0,0.75,1} gives result -2 and
    // ixRoot 0.
    int result = Arrays.binarySearch(tForPt, t);
    if (result >= 0) // if exact match found
    {
      return d_path.get(result).getSeekPt();
    }
    else
    {
      // index of the point just before the insertion point
      int ixRoot = Math.max(-result - 2, 0);

      // A t past the last point returns the goal point.
      if (ixRoot == tForPt.length - 1)
        return d_path.get(tForPt.length - 1).getSeekPt();

      TriPoint p1 = d_path.get(ixRoot).getSeekPt();
      TriPoint p2 = d_path.get(ixRoot + 1).getSeekPt();
      double t1 = tForPt[ixRoot];
      double t2 = tForPt[ixRoot + 1];

      // Duplicate consecutive points give t2 == t1; this check avoids division by zero.
      if (t2 == t1)
        return p1;

      double lt = (t - t1) / (t2 - t1);
      Point3d ptBetween = Util3D.linesegPoint(p1.p, p2.p, lt);
      // The interpolated point keeps the triangle of the segment's start point.
      return new TriPoint(p1.tri, ptBetween);
    }
  }

  /**
   * Gets the position at a given value of 0<=t<=1
   */
  public Point3d pointAt(double t)
  {
    return triPointAt(t).p;
  }

  /**
   * Returns the new value of <var>t</var> which is the given <var>dist</var> further along the path from the old <var>t</var> value.
   */
  public double project(double t, double dist)
  {
    // This is linear because t is proportional to distance; the result is not clamped. With a
    // length of 20 and dist 5, t increases by 0.25.
    return t + dist / length(true);
  }

  /**
   * Finds the nearest point on the path.
   * 
   * @param[in] pt The point of interest.
   * @param[out] dest If non-null, set to the position of the nearest point on the path
   * @return The t value indicating where on the path the point is.
   */
  public double nearPt(Point3d pt, Point3d dest)
  {
    assert !Double.isNaN(pt.x);

    // On a zero-length path the point counts as already at the end.
    if (length(true) == 0.0)
    {
      if (dest != null)
        dest.set(pt);
      return 1;
    }

    // find the nearest line segment
    int nearestIx = -1;
    Point3d ptNear = null;
    double dMin = Double.MAX_VALUE;
    // On equal distances the earliest segment is kept.
    for (int i = 0; i < d_path.size() - 1; i++)
    {
      Point3d a = d_path.get(i).getSeekPt().p;
      Point3d b = d_path.get(i + 1).getSeekPt().p;

      Point3d ptLocalNear = Inter.nearPointOnLineSeg(pt, a, b);
      double d = pt.distanceSquared(ptLocalNear);
      if (d < dMin)
      {
        nearestIx = i;
        ptNear = ptLocalNear;
        dMin = d;
      }
    }

    double tCur = Double.NaN;
    if (ptNear != null)
    {
      double totDist = 0;
      for (int ixSeg = 0; ixSeg < nearestIx; ixSeg++)
      {
        totDist += length(ixSeg);
      }
      // The distance to the nearest segment's start plus the offset along it, divided by the total
      // length, gives t.
      totDist += d_path.get(nearestIx).getSeekPt().p.distance(ptNear);
      tCur = totDist / length(true);
      if (dest != null)
        dest.set(ptNear);
    }

    return tCur;
  }

  @Override
  public String toString()
  {
    return String.format("Path[length=%.2f, points=%d, end=%s]", length(false), getNumPoints(false), pointAt(1.0));
  }

  /**
   * Bisection assumes the test holds up to some t and fails after it. It returns the largest t
   * known to pass, within tol. tol must be positive for the loop to end. A range of 1 with tol
   * 0.01 takes 7 iterations.
   */
  public double findMaxTrue(final Test t, double initMin, double initMax, final double tol)
  {
    double min = initMin;
    double max = initMax;

    while ((max - min) > tol)
    {
      double tPt = (min + max) / 2.0;
      if (t.test(this, tPt))
        min = tPt;
      else
        max = tPt;
    }

    return min;
  }
} // end class Path
