/*
 * Gives scripts read access to the simulation's agents through the nested v1 object. Each call
 * reads the KB passed to the constructor, so results reflect the agents known at that moment.
 * Lookups by exact name, by regular expression and by region all search getAllAgentsEver.
 */
package inferno.sim.scripting;

import inferno.data2.Region;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AgentsApi
{

  public final ApiV1 v1;

  private KB d_kb;

  public AgentsApi(KB kb)
  {
    d_kb = kb;
    v1 = new ApiV1();
  }

  public class ApiV1
  {

    /**
     * Deprecated, but you can use the expression
     *   api.agents.v1.getAllAgentsEver( )
     */
    @Deprecated
    public List<OccAgent> getAllAgents()
    {
      // Copies into a fresh list, so callers get a List separate from the collection the KB
      // returns.
      return new ArrayList<>(d_kb.getAllAgentsEver());
    }

    public Collection<OccAgent> getAllAgentsEver()
    {
      return d_kb.getAllAgentsEver();
    }

    public OccAgent find(String name)
    {
      // Returns the first agent whose name equals the argument exactly, or null when none does.
      return (OccAgent) ScriptingUtil.find(name, x -> ((OccAgent) x).getName(),
                                           d_kb.getAllAgentsEver());
    }

    public List<OccAgent> findAll(String regexName)
    {
      return (List<OccAgent>) ScriptingUtil.findAll(regexName,
                                                    x -> ((OccAgent) x).getName(),
                                                    d_kb.getAllAgentsEver());
    }

    /**
     * Returns the agents whose center is inside the test region.
     */
    public List<OccAgent> findAll(Region r)
    {
      List<OccAgent> agentsCenterInside = new ArrayList<>();

      d_kb.findOccs(r.area, true, (x, containment) -> {
        final OccAgent occ = (OccAgent) x;
        if (r.area.contains(occ.getPos()))
          agentsCenterInside.add(occ);
      });

      return agentsCenterInside;
    }

  }

}
