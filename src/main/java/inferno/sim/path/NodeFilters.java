/*
 * Supplies shared singleton node predicates that split nodes by whether they report an elevator
 * level; deserialization swaps any read copy back to the singleton.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class NodeFilters extends Predicates
{
  public static Predicate<ANode> rejectElevators()
  {
    return RejectElevators.INSTANCE;
  }
  private static class RejectElevators extends APredicate<ANode>
  {
    static final long serialVersionUID = 1L;
    
    public static RejectElevators INSTANCE = new RejectElevators();
    
    @Override
    public boolean test(ANode node)
    {
      // Only nodes with no elevator level pass.
      return node.getElevatorLevel() == null;
    }
    
    /**
     * Returning INSTANCE makes a deserialized filter the same object as the shared singleton.
     */
    private Object readResolve() throws ObjectStreamException 
    {
      return INSTANCE;
    }
  }
  
  public static Predicate<ANode> acceptElevators()
  {
    return AcceptElevators.INSTANCE;
  }
  private static class AcceptElevators extends APredicate<ANode>
  {
    static final long serialVersionUID = 1L;
    
    public static AcceptElevators INSTANCE = new AcceptElevators();
    
    @Override
    public boolean test(ANode node)
    {
      return node.getElevatorLevel() != null;
    }
    
    private Object readResolve() throws ObjectStreamException 
    {
      return INSTANCE;
    }
  }
  
  
} // end class NodeFilters
