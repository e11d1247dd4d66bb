/*
 * Defines an agent action that switches the agent to an occupant profile drawn from a weighted urn
 * of OccProfile objects, held as the one property PROP_PROFILE_DIST in a PropertySet. Writes go
 * through setProperty and set, which store the value and then raise a change event; reads go
 * through getProperty and get. The urn's keys drive the display name, the weak dependency snapshot
 * and dependency replacement, where a removed profile's weight moves to its replacement or to the
 * data set's no-change profile. clone builds a new urn from the current weights, and restoreFrom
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
import merlin.data.egress.agents.OccProfile;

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
public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
  private static final long serialVersionUID = 1L;
  /**
   * Declared with a null default; getAllTargetProfiles and clone both treat a null urn as having
   * no targets.
   */
  public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST = new IPropertySet.Prop<>("ChangeProfile.PROFILE_DIST", null);
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    new Object [] {
      NAME,
      PROP_PROFILE_DIST
    });
  /**
   * restoreFrom copies each Prop in this list from the source object.
   */
  public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfile.class);
  
  // Instance vars
  private PropertySet d_props = new PropertySet();


  // Pass in the profile distribution.
  public ChangeProfile(IUrn<OccProfile> profileDistribution) {
    // Routed through setProperty, so a change event is already raised during construction.
    setProperty(PROP_PROFILE_DIST, profileDistribution);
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
  


  // Returns the property associated with this profile.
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
  

  // Returns the property associated with this profile.
  public <T> T get(IPropertySet.Prop<T> prop) {
    return (T) d_props.get(prop);
  }
  

  @Override
   public void restoreFrom(Object obj) {
    if (!(obj instanceof ChangeProfile))
      return;
    
    ChangeProfile changeProfile = (ChangeProfile) obj;
    // Updates stay paused around the loop, which writes d_props directly and raises no changedEvt
    // of its own.
    pauseUpdates();
    
    for(IPropertySet.Prop prop : ALL_PROPS)
      d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
    
    resumeUpdates();
  }
  

  @Override
   public Object getRestoreObj() {
    return clone();
  }
  

  @Override
   public Object clone() {
    IUrn<OccProfile> profiles = get(PROP_PROFILE_DIST);
    IUrn<OccProfile> newProfiles = null;
    // A null urn stays null, so the copy also has no target profiles.
    if (profiles != null)
      newProfiles = UrnUtil.newUrn(profiles.getWeights());
    
    // The profiles themselves are not cloned; the copy references the same profiles.
    return new ChangeProfile(newProfiles);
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
    Set<OccProfile> targetProfiles = getAllTargetProfiles();
    
    // One target gives a label such as "Change Profile <Staff>"; zero targets (a null urn) or
    // several give the plain label.
    if ( targetProfiles.size() == 1 ) {
      return String.format(Intl.intl("Change Profile <%s>"), targetProfiles.iterator().next().getName());
    } else {
      return Intl.intl("Change Profile");
    }
  }
  

  @Override
  public void setName(String name) {
    // We don't allow naming of actions.
  }
    

  public Set<OccProfile> getAllTargetProfiles() {
    IUrn<OccProfile> profileUrn = get(PROP_PROFILE_DIST);
    // Hands out a read-only view of the urn's keys, so callers can't remove targets through it.
    return profileUrn != null ? Collections.unmodifiableSet(profileUrn.getWeights().keySet()) : Collections.emptySet();
  }


  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    assert old != null;
    
    // Only OccProfile dependencies are handled; any other kind of old object leaves the
    // distribution untouched.
    if ( old instanceof OccProfile ) {
      OccProfile replacementProfile = (OccProfile) replacement;
      OccProfile noChange = md.profiles.NO_CHANGE;
      Map<OccProfile, Double> profiles = get(ChangeProfile.PROP_PROFILE_DIST).getWeights();
      Double val = profiles.get(old);
      
      profiles.remove(old);
      // Example with weights {P: 0.4, Q: 0.6}: replacing P by Q merges to {Q: 1.0}; replacing P by
      // null or NO_CHANGE moves 0.4 onto NO_CHANGE, added to whatever weight NO_CHANGE already
      // had.
      if ( replacementProfile != null && !replacementProfile.equals(md.profiles.NO_CHANGE) ) {
        profiles.merge(replacementProfile, val, Double::sum);
      } else {
        profiles.put(noChange, val + (profiles.get(noChange) == null ? 0 : profiles.get(noChange)));
      }
      
      // This sends out an event.
      setProperty(ChangeProfile.PROP_PROFILE_DIST, UrnUtil.<OccProfile>newUrn(profiles));
    }
  }


  /**
   * Reports every current target profile as a weak dependency, the same set that replaceDependency
   * rewrites.
   */
  public void takeDepSnapshot(DepList deps) {
    // Target profiles are held as weak references.
    deps.add(DLink.WEAK, getAllTargetProfiles());
  }


  private int surrogateHashCode() {
    int hash = 7;
    // getProperty routes a Prop key to get, so this hashes the distribution, the same value
    // cyclicEquals compares.
    return 31 * hash + theUtil.hashCode(getProperty(PROP_PROFILE_DIST));
  }


  public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
    if ( comparable == this ) 
      return true;
    else if ( comparable == null || getClass() != comparable.getClass() ) 
      return false;

    ChangeProfile comparableProfile = (ChangeProfile) comparable;

    // comparedSet is passed on to theUtil.equal together with both distributions.
    return theUtil.equal(get(ChangeProfile.PROP_PROFILE_DIST), comparableProfile.get(ChangeProfile.PROP_PROFILE_DIST), comparedSet);
  }
}
