/*
 * Runs a JavaScript program against a shared Api object and later relays simulation events to the
 * callbacks that program registered. Construct, call init with the script so it can register
 * callbacks through api.simctl.v1, then call invokeCallbacks for each event.
 */
package inferno.sim.scripting;

import inferno.sim.Engine;
import inferno.sim.KB;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Provides scripting via the embedded JS interpreter.
 *
 * <p> Exports an 'api' object into the JS namespace for scripts to leverage.
 */
public class ScriptHandler
{

  private ScriptEngine d_nashornJsEngine;

  private Api d_api;

  private Engine d_pthEngine;

  public ScriptHandler(Engine e, KB kb)
  {
    d_pthEngine = e;

    ScriptEngineManager factory = new ScriptEngineManager();
    d_nashornJsEngine = factory.getEngineByName("JavaScript");

    d_api = new Api(kb);

    d_nashornJsEngine.put("api", d_api);
  }

  public void init(String script)
  {
    try {
      // Script errors are printed rather than propagated, so the simulation goes on with whatever
      // callbacks were registered before the failure.
      d_nashornJsEngine.eval(script);
    }
    catch (ScriptException e) {
      e.printStackTrace();
    }
  }

  public void invokeCallbacks(String method)
  {
    // Any other method name is ignored.
    if ("onUpdate".equals(method))
      d_api.simctl.invokeCallbacksOnUpdate();
    else if ("onExit".equals(method))
      d_api.simctl.invokeCallbacksOnExit();
  }

  public static class Api
  {
    public final GeomApi geometry;
    public final SimulationControlApi simctl;
    public final AgentsApi agents;
    public final IoApi io;

    public Api(KB kb)
    {
      geometry = new GeomApi(kb);
      simctl = new SimulationControlApi(kb);
      agents = new AgentsApi(kb);
      io = new IoApi(kb);
    }
  }

}
