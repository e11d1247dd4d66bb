/*
 * Keeps the update and exit callbacks that scripts register through v1. When the host calls the
 * invoke methods, it runs them in registration order.
 */
package inferno.sim.scripting;

import inferno.sim.KB;

import java.util.ArrayList;
import java.util.List;

public class SimulationControlApi
{

  public final ApiV1 v1;

  private KB d_kb;
  private List<OnUpdateFunc> d_onUpdateCallbacks;
  private List<OnExitFunc> d_onExitCallbacks;

  public SimulationControlApi(KB kb)
  {
    d_kb = kb;
    d_onUpdateCallbacks = new ArrayList<>();
    d_onExitCallbacks = new ArrayList<>();
    v1 = new ApiV1();
  }

  public void invokeCallbacksOnExit()
  {
    for (OnExitFunc f : d_onExitCallbacks) {
      // A RuntimeException from one callback is printed, and the remaining callbacks still run.
      try {
        f.onExit();
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Synchronously calls each registered update callback with the current simulation time.
   */
  public void invokeCallbacksOnUpdate()
  {
    for (OnUpdateFunc f : d_onUpdateCallbacks) {
      try {
        // The simulation time is read from the KB anew for each callback.
        f.onUpdate(d_kb.getCurrentSimTime());
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  public class ApiV1
  {

    public void onUpdate(OnUpdateFunc callback)
    {
      // Duplicates are kept, so registering the same callback twice runs it twice.
      d_onUpdateCallbacks.add(callback);
    }

    public void onExit(OnExitFunc callback)
    {
      d_onExitCallbacks.add(callback);
    }
  }

  @FunctionalInterface
  public static interface OnExitFunc
  {
    public void onExit();
  }

  @FunctionalInterface
  public static interface OnUpdateFunc
  {
    public void onUpdate(double currentTimeSecs);
  }

}
