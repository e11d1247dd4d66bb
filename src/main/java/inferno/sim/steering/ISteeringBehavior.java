package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

public interface ISteeringBehavior
{

  /**
   * @throws LostException
   */
  public SeekCurve generateSeekCurve(KB in, OccAgent occ) throws LostException;

  public Steer steer(KB in, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore);

  public PathFollow getPathFollow(OccAgent occ);

  /**
   * Called when agent crossed a door. The SteeringBehavior may initiate a negotiation.
   */
  public void doorCrossed(double time, OccAgent occ, DoorQueue door);

  /**
   * Called right before simulation assigns null path and then cull's the agent. Elemental objects (steering, behavior, path planner, etc may undo any outstanding queue registrations
   * or coordinating activities)
   *
   * @param isExit false if entering underlying segment; true if exiting.
   */
  public void done(KB kb, OccAgent occ, boolean isExit);

  /**
   * Time limit to anticipate with trajectory prediction for obstacle avoidance
   */
  public double getTimeLimit(KB kb, OccAgent occ);
}
