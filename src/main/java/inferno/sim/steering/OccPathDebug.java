package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;

import java.util.function.Consumer;

/**
 * Side-band collection of debug information for selected agents.
 */
public class OccPathDebug
{
  private AStar.DebugInfo d_dbgInfo;
  private final Consumer<AStar.DebugInfo> d_consume;

  public OccPathDebug(KB kb, OccAgent occ)
  {
    if (kb.isDebugging() && occ.isSelected()) {
      d_consume = dbg -> d_dbgInfo = dbg;
    }
    else
      d_consume = null;
  }

  /**
   * Returns null, or the debug consumer. Client can pass the consumer to the path planner to retrieve diagnostic
   * info for some algorithm (or not), and then drop the reference at the conclusion of the update.
   */
  public Consumer<AStar.DebugInfo> getConsumer()
  {
    return d_consume;
  }

  /**
   * Diagnostic info from path planning algorithm. Only populated for a selected agent while debugging.
   */
  public AStar.DebugInfo get()
  {
    return d_dbgInfo;
  }
}
