/*
 * Defines an agent action that switches the agent to a behavior drawn from a weighted urn of
 * Behavior objects, held as the one property PROP_BEHAVIOR_DIST in a PropertySet. Writes go
 * through setProperty and set, which store the value and then raise a change event; reads go
 * through getProperty and get. The urn's keys drive the display name, the weak dependency snapshot
 * and dependency replacement, where a removed behavior's weight moves to its replacement or to the
 * data set's no-change behavior. clone builds a new urn from the current weights, and restoreFrom
 * copies each listed property back while updates are paused.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

//  ACTIONS
//  The actions that an agent takes when an event occurs.
public class ChangeBehavior extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
  private static final long serialVersionUID = 1L;
  /**
   * Declared with a null default; getAllTargetBehaviors and clone both treat a null urn as having
   * no targets.
   */
  public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST = new IPropertySet.Prop<>("ChangeBehavior.BEHAVIOR_DIST", null);
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    new Object [] {
      NAME,
      PROP_BEHAVIOR_DIST
    });
  /**
   * restoreFrom copies each Prop in this list from the source object.
   */
  public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeBehavior.class);
  
  // Instance vars
  private PropertySet d_props = new PropertySet();


  // Pass in the behavior distribution.
  public ChangeBehavior(IUrn<Behavior> behaviorDistribution) {
    // Routed through setProperty, so a change event is already raised during construction.
    setProperty(PROP_BEHAVIOR_DIST, behaviorDistribution);
  }
    

  @Override
   public Set<Object> getPropTypes(int options) {
    return PROP_TYPES;
  }
  

  @Override
   public <T> void setProperty(Object property, T value) {
    // Any Prop goes to set with an unchecked cast, so the value's type isn't verified here; NAME
    // goes to setName, which ignores it, and any other key is dropped.
    if (property instanceof IPropertySet.Prop<?>)
      set((IPropertySet.Prop<T>) property, value);

    else if (property == NAME)
      setName((String)value);
  }
  

  public <T> void set(IPropertySet.Prop<T> prop, T value) {
    d_props.setIfNotDefault(prop, value);
    // The event is raised after the store, so listeners read the new value.
    changedEvt(prop);
  }
  


  // Returns the property associated with this behavior.
  @Override
   public Object getProperty(Object property) {
    if (property instanceof IPropertySet.Prop<?>)
      return get((IPropertySet.Prop<?>) property);

    if (property == NAME)
      return getName();
    
    // Keys that are neither a Prop nor NAME get NOT_SUPPORTED rather than null, so callers can
    // tell an unsupported key from an unset property.
    return ICompElement.NOT_SUPPORTED;
  }
  

  // Returns the property associated with this behavior.
  public <T> T get(IPropertySet.Prop<T> prop) {
    return (T) d_props.get(prop);
  }
  

  @Override
   public void restoreFrom(Object obj) {
    if (!(obj instanceof ChangeBehavior))
      return;

    ChangeBehavior changeBehavior = (ChangeBehavior) obj;
    // Updates stay paused around the loop, which writes d_props directly and raises no changedEvt
    // of its own.
    pauseUpdates();
    
    for(IPropertySet.Prop prop : ALL_PROPS)
      d_props.setIfNotDefault(prop, changeBehavior.d_props.get(prop));
    
    resumeUpdates();
  }
  

  @Override
   public Object getRestoreObj() {
    return clone();
  }
  

  @Override
   public Object clone() {
    IUrn<Behavior> behaviors = get(PROP_BEHAVIOR_DIST);
    IUrn<Behavior> newBehaviors = null;
    // A null urn stays null, so the copy also has no target behaviors.
    if (behaviors != null)
      newBehaviors = UrnUtil.newUrn(behaviors.getWeights());
    
    // The behaviors themselves are not cloned; the copy references the same behaviors.
    return new ChangeBehavior(newBehaviors);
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
    return true;
  }
  

  @Override
   public String getName() {
    Set<Behavior> targetBehaviors = getAllTargetBehaviors();
    
    // One target gives a label such as "Change Behavior <Walk>"; zero targets (a null urn) or
    // several give the plain label.
    if ( targetBehaviors.size() == 1 ) {
      return String.format(Intl.intl("Change Behavior <%s>"), targetBehaviors.iterator().next().getName());
    } else {
      return Intl.intl("Change Behavior");
    }
  }
  

  @Override
  public void setName(String name) {
    // We don't allow naming of actions.
  }
    

  public Set<Behavior> getAllTargetBehaviors() {
    IUrn<Behavior> behaviorUrn = get(PROP_BEHAVIOR_DIST);
    // Hands out a read-only view of the urn's keys, so callers can't remove targets through it.
    return behaviorUrn != null ? Collections.unmodifiableSet(behaviorUrn.getWeights().keySet()) : Collections.emptySet();
  }


  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    assert old != null;
    
    // Only Behavior dependencies are handled; any other kind of old object leaves the distribution
    // untouched.
    if ( old instanceof Behavior ) {
      Behavior replacementBehavior = (Behavior) replacement;
      Behavior noChange = md.behaviors.NO_CHANGE;
      Map<Behavior, Double> behaviors = get(ChangeBehavior.PROP_BEHAVIOR_DIST).getWeights();
      Double val = behaviors.get(old);
      
      behaviors.remove(old);
      // Example with weights {A: 0.3, B: 0.7}: replacing A by B merges to {B: 1.0}; replacing A by
      // null or NO_CHANGE moves 0.3 onto NO_CHANGE, added to whatever weight NO_CHANGE already
      // had.
      if ( replacementBehavior != null && !replacementBehavior.equals(md.behaviors.NO_CHANGE) ) {
        behaviors.merge(replacementBehavior, val, Double::sum);
      } else {
        behaviors.put(noChange, val + (behaviors.get(noChange) == null ? 0 : behaviors.get(noChange)));
      }
      
      // This sends out an event.
      setProperty(ChangeBehavior.PROP_BEHAVIOR_DIST, UrnUtil.<Behavior>newUrn(behaviors));
    }
  }


  /**
   * Reports every current target behavior as a weak dependency, the same set that
   * replaceDependency rewrites.
   */
  public void takeDepSnapshot(DepList deps) {
    // Target behaviors are held as weak references.
    deps.add(DLink.WEAK, getAllTargetBehaviors());
  }


  private int surrogateHashCode() {
    int hash = 7;
    // The hash depends only on the distribution, the same value cyclicEquals compares.
    return 31 * hash + theUtil.hashCode(get(PROP_BEHAVIOR_DIST));
  }


  public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
    if ( comparable == this ) 
      return true;
    else if ( comparable == null || getClass() != comparable.getClass() ) 
      return false;

    ChangeBehavior comparableChange = (ChangeBehavior) comparable;

    // comparedSet is passed on to theUtil.equal together with both distributions.
    return theUtil.equal(get(ChangeBehavior.PROP_BEHAVIOR_DIST), comparableChange.get(ChangeBehavior.PROP_BEHAVIOR_DIST), comparedSet);
  }
}
