/*
 * Models a behavior action that sends an occupant to one of a chosen set of elevators, or to any
 * elevator in the model when the set is empty. getDestination builds a Destination that splits the
 * doors of every elevator room into ordinary connectors and discharge-room doors, then uses them
 * to decide reachability and which error to report. The elevator set is the shared state:
 * Destination reads the outer d_elevators directly. Restoring from a snapshot and replacing an
 * elevator dependency both go through setElevators, which raises a change event.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

//  Goes to an elevator.
public class GotoElevators extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {
  static final long serialVersionUID = -7706651152609813492L;
  /**
   * Typed as Collection because serialized data may hold a List or IdentityHashSet; readObject
   * converts those, and the rest of the class casts this field to a Set.
   */
  private Collection<Elevator> d_elevators;


  // Properties
  public static final Object PROP_ELEVATORS = "GotoElevators.ELEVATORS";


  // Property types
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    new Object[] {
      NAME,
      PROP_ELEVATORS
    }
  );



  public GotoElevators(Set<Elevator> elevators) {
    // No name is given, so getName derives a label from the elevators until a name is set.
    super(null);
    d_elevators = elevators;
  }




  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    
    // Older data may hold d_elevators as a List or an IdentityHashSet; convert it to a LinkedIdentityHashSet.
    if ((d_elevators instanceof List) || (d_elevators instanceof IdentityHashSet))
      d_elevators = new LinkedIdentityHashSet(d_elevators);
  }




  @Override
  public Object getRestoreObj() {
    return clone();
  }



  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof GotoElevators))
      return;

    GotoElevators ge = (GotoElevators) obj;

    pauseUpdates();

    // The snapshot's set object is adopted as it is. getSetName is copied rather than getName, so
    // a derived label is not stored as an explicit name.
    setElevators((Set<Elevator>) ge.d_elevators);
    setName(ge.getSetName());

    resumeUpdates();
  }




  @Override
  public boolean mustBeLast() {
    return false;
  }




  @Override
  public boolean isTerminal() {
    return false;
  }


  @Override
  public boolean isImmediate() {
    return false;
  }




  public void setElevators(Set<Elevator> elevators) {
    d_elevators = elevators;
    // The change event is raised only after the new set is in place, so listeners read the updated
    // elevators.
    changedEvt();
  }




  public Set<Elevator> getElevators() {
    // The cast relies on d_elevators being a Set. Callers get a read-only view of the current set
    // object; a later setElevators swaps in a new set that an older view does not see.
    return Collections.unmodifiableSet((Set<Elevator>) d_elevators);
  }




  @Override
  public String getName() {
    String name = super.getName();
    
    // With no explicit name, one elevator named E1 gives "Goto E1", an empty set gives "Goto Any
    // Elevator", and two or more give "Goto Elevators", all passed through Intl.
    if (name == null) {
      if (d_elevators.size() == 1) {
        name = String.format(Intl.intl("Goto %s"), d_elevators.iterator().next().getName());
      } else if ( d_elevators.isEmpty() ) {
        name = Intl.intl("Goto Any Elevator");
      } else {
        name = String.format(Intl.intl("Goto Elevators"));
      }
    }
    
    return name;
  }




  @Override
  public String getSetName() {
    // Returns only the explicitly set name, which may be null, unlike getName's derived label.
    return super.getName();
  }




  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES;
  }




  @Override
  public Object getProperty(Object property) {
    if (property == NAME) {
      return getName();
    } else if (property == PROP_ELEVATORS) {
      return getElevators();
    } else {
      return ICompElement.NOT_SUPPORTED;
    }
  }




  @Override
  public <T> void setProperty(Object property, T value) {
    if (property == NAME) {
      setName((String) value);
    } else if (property == PROP_ELEVATORS) {
      setElevators((Set<Elevator>) value);
    }
  }




  // IDestinationAction
  @Override
  public IDestination getDestination() {
    // A fresh Destination is built on each call, so its door sets reflect the elevators at that
    // moment.
    return new Destination();
  }




  // IDestination.
  public class Destination implements IDestination {
    private final Set<IEgressConnector> d_connectors;
    private final Set<IEgressConnector> d_dischargeDoors;




    // Default constructor.
    public Destination() {
      // An empty selection means every elevator in the model's elevator tree. A room equal to its
      // elevator's discharge room adds its doors to dischargeDoors; every other room adds its
      // doors to connectors.
      Collection<Elevator> elevators = (d_elevators.isEmpty()) ? ((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;
      Set<IEgressConnector> connectors = new LinkedIdentityHashSet<>();
      Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet<>();
      
      for (Elevator elevator : elevators) {
        for (ElevatorRoom er : (Collection<ElevatorRoom>)elevator.getDeepMembers(ElevatorRoom.class)) {
          if (er == elevator.getDischargeRoom()) {
            dischargeDoors.addAll(er.getDoors());
          } else {
            connectors.addAll(er.getDoors());
          }
        }
      }
      
      d_connectors = connectors;
      d_dischargeDoors = dischargeDoors;
    }




    @Override
    public boolean equals(Object obj) {
      // Two destinations match when their outer actions hold equal elevator sets. hashCode mixes
      // in the same set, so equal destinations hash alike.
      return obj == this || ((obj instanceof Destination) && ((Destination)obj).getElevators().equals(d_elevators));
    }




    @Override
    public int hashCode() {
      return 0xFAEE8F ^ d_elevators.hashCode();
    }




    protected Set<Elevator> getElevators() {
      return (Set<Elevator>) d_elevators;
    }




    @Override
    public IUnreachable getUnreachable(IEgressComp source) {
      // Reaching any non-discharge door makes the destination reachable and returns null. Reaching
      // only discharge doors gets its own error, because the elevator cannot be boarded from the
      // discharge floor.
      if (MerlinUtil.isConnected(source, d_connectors)) {
        return null;
      }

      if (MerlinUtil.isConnected(source, d_dischargeDoors)) {
        return new IUnreachable() { // unreachable from agent location
          @Override
          public SimError getError(IMerlinObj source) {
            String name = MerlinUtil.getName(source);

            return new SimError(SimError.Level.CRITICAL,
                    String.format(Intl.intl("\"%s\" cannot use the elevator from the discharge floor."), name),
                    String.format(Intl.intl("Move \"%s\", change the next destination, or change the elevator discharge floor."), name),
                    source);
          }
        };
      } else {
        return new IUnreachable() {
          @Override
          public SimError getError(IMerlinObj source) {
            String name = MerlinUtil.getName(source);

            return new SimError(SimError.Level.CRITICAL,
                    String.format(Intl.intl("\"%s\" cannot reach the next elevator."), name),
                    String.format(Intl.intl("Move \"%s\" or change the next destination."), name),
                    source);
          }
        };
      }
    }




    @Override
    public Collection<? extends IEgressComp> getExitComponents() {
      // Recomputes the elevator list the same way the constructor does. An elevator whose ENABLED
      // property is Boolean false is skipped; a missing or non-Boolean value counts as enabled.
      // Each remaining elevator contributes its discharge room.
      Collection<Elevator> elevators = (d_elevators.isEmpty()) ? ((MerlinData) getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;
      List<IEgressComp> exitComps = new ArrayList<>(elevators.size());
      for (Elevator elevator : elevators) {
        Object enabled = elevator.getProperty(MerlinData.ENABLED);
        if ((enabled instanceof Boolean) && !((Boolean) enabled)) {
          continue;
        }
        exitComps.add(elevator.getDischargeRoom());
      }
      return exitComps;
    }
  }




  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    // Assume we only care about Elevator deps
    assert old != null;

    // Works on a copy so the current set is not changed in place. It removes old, then adds the
    // replacement only when that is an Elevator, so a null replacement just drops the elevator;
    // for example {A, B} with A replaced by C gives {B, C}.
    Set<Elevator> newElevators = new LinkedIdentityHashSet<>(d_elevators);
    newElevators.remove(old);
    if (replacement != null && replacement instanceof Elevator) {
      newElevators.add((Elevator)replacement);
    }
    setElevators(newElevators);
  }




  public void takeDepSnapshot(DepList deps) {
    // Elevators Set, weak immediate deps
    deps.add(DLink.WEAK, d_elevators);
  }




  /**
   * The hash starts at 7 and, for each elevator, multiplies by 31 and adds its hash, so the same
   * elevators in another iteration order can hash differently.
   */
  private int surrogateHashCode() {
    int hash = 7;

    for (Elevator elevator : getElevators()) {
      hash = 31 * hash + theUtil.hashCode(elevator);
    }

    return hash;
  }




  @Override
  public boolean surrogateEquals(Object comparable) {
    if ( comparable == this ) {
      return true;
    } else if ( comparable == null || getClass() != comparable.getClass() ) {
      return false;
    } 
    
    GotoElevators ge = (GotoElevators) comparable;
    Collection<Elevator> comparableElevators = ge.getElevators();
  
    // A match needs the same class, the same explicit name (two nulls count as equal), and
    // elevator sets that theUtil.surrogateSetsEqual accepts. Derived names are not compared.
    return Objects.equals(getSetName(), ge.getSetName()) && theUtil.surrogateSetsEqual(d_elevators, comparableElevators);
  }
}
