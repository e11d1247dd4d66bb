/*
 * Builds steering behaviors for occupant agents and derives heading directions from velocity or
 * from a PathFollow's seek points. newSeekSteer picks one of four behaviors from two flags,
 * whether the occupant has a group and whether reactive steering is on, unless a system property
 * overrides both. newIdleSteer either wraps a wander seek in mesh navigation or arrives at a
 * supplied point. The prediction helpers keep no state and read only the agent and path passed in.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.powerlaw.PowerLawNavigateMesh;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class SteerUtil
{
  public static ISteeringBehavior newSeekSteer(KB kb, OccAgent agent,
      IPathPlanner pathPlanner)
  {
    // Any value of the "powerlaw" property selects the power-law wrapper, ahead of the group and
    // reactive settings.
    if (System.getProperty("powerlaw") != null)
      return new PowerLawNavigateMesh(new Seek(kb, agent, pathPlanner,
          Double.NaN, null));
    
    boolean reactiveSteering = kb.getParams().reactive_steering;

    boolean agentIsGrouped = agent.getOcc().occupantGroup != null;

    if (agentIsGrouped && reactiveSteering)
      return new NavigateMesh(new RegroupPlanner.RegroupPlannerSeek(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner)));

    if (agentIsGrouped && !reactiveSteering)
      return new RegroupPlanner.RegroupPlannerMoveToGoal(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner));

    if (!agentIsGrouped && reactiveSteering)
      return new NavigateMesh(new Seek(kb, agent, pathPlanner, Double.NaN, null));

    if (!agentIsGrouped && !reactiveSteering)
      return new MoveToGoal(kb, agent, pathPlanner);

    // The four branches above cover every combination of the two booleans, so these lines are not
    // reached.
    assert false;
    throw new RuntimeException("This should not happen.");
  }
  
  public static ISteeringBehavior newIdleSteer(KB kb, OccAgent agent, Supplier<ISeekCalc> getWanderSeek, Supplier<Pair<ITpSource, Vector3d>> getArrivalPoint)
  {
    if (kb.getParams().reactive_steering)
      return new NavigateMesh(getWanderSeek.get());
    
    // Each supplier is called only on the branch that uses it.
    Pair<ITpSource, Vector3d> arrival = getArrivalPoint.get();
    return new Arrive(arrival.v1, arrival.v2);
  }
  
  public static ISteeringBehavior newIdleSteer(KB kb, OccAgent agent)
  {
    ISeekArea seek = AiUtil.getCurrentSeekArea(kb, agent);
    return seek.getIdleSteer(kb, agent);
  }
  
  /**
   * Distance covered at current speed, e.g. speed 1.2 over lookahead 2 gives 2.4.
   */
  public static double getPredDistance(Occupant occ, double lookaheadTime)
  {
    return occ.vel.length() * lookaheadTime;
  }

  /**
   * The offset is lookahead units along the heading, whatever the speed.
   */
  public static Point3d getPredPoint(OccAgent oa, double lookahead)
  {
    Vector3d dir = getPredVec(oa);
    dir.scale(lookahead);
    return Inter.add(oa.getPos(), dir);
  }

  /**
   * Works on a copy, so scaling the result leaves the agent's velocity unchanged.
   */
  public static Vector3d getPredVec(OccAgent oa)
  {
    Vector3d dir = new Vector3d(oa.getVel());
    Util.safeNormalize(dir, 1e-9);
    return dir;
  }
  
  public static Vector3d getPredictDir(KB kb, OccAgent agent, PathFollow gp)
  {
    return getPredictDir(kb, agent, gp, 0);
  }

  public static Vector3d getPredictDir(KB kb, OccAgent agent, PathFollow gp,
      double minDistance)
  {
    IPathSeek seek1 = gp.getSeek();
    // A direction supplied by the seek itself takes priority over any derived one.
    Vector3d dir = seek1.getPredictDir();

    if (dir == null)
    {
      if (minDistance != 0)
      {
        List<Point3d> seeks = new ArrayList<>();
        gp.getSeekPoints(kb, agent.getPos(), minDistance, false, false, seeks);
        // Throws if getSeekPoints added no points.
        Point3d first = seeks.get(0);
        Point3d last = seeks.get(seeks.size() - 1);
        // If the points within minDistance collapse to one, the next seek point becomes the end,
        // and failing that the agent position becomes the start.
        if (first.equals(last))
          last = gp.getNextSeekPt().p;
        if (first.equals(last))
          first = agent.getPos();
        dir = Util3D.vector(first, last);
        Util.safeNormalize(dir, 1e-9);
      }
      else
      {
        IPathSeek seek2 = gp.getNextSeek();
        // When current and next seek are the same object, the direction runs from the agent to
        // that seek point.
        Point3d currPt = (seek1 != seek2) ? seek1.getSeekPt().p : agent.getPos();
        Point3d nextPt = seek2.getSeekPt().p;
        dir = Util3D.vector(currPt, nextPt);
        Util.safeNormalize(dir, 1e-9);
      }
    }

    return dir;
  }
}
