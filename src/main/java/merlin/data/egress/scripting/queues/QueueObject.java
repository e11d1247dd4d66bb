package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * Container for {@link QueuePath}s and {@link QueueService}s.
 * 
 */
public class QueueObject extends GeomComposite<IQueueElement>
    implements IGotoQueueDestination, IDirectDependent<MerlinData> {
  static final long serialVersionUID = 1L;

  /** Display color */
  private Color d_color = theUtil.newRandomLightColor();

  /** Actually stored as a float (range: 0 [opaque] to 1 [complete transperancy]) */
  private float d_transparency = 0.0f;

  /** Set of restricted profiles of this Queue. Note: This is a DEPENDENT object */
  private Collection<OccProfile> d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();

  // --- PROPERTIES ---
  public static final IPropertySet.Prop<Set<OccProfile>> RESTRICTED_PROFILES = new IPropertySet.Prop<Set<OccProfile>>(
      "QueuePath.RESTRICTED_PROFILES", Collections.emptySet());
  public static final Set<Object> PROP_TYPES = new LinkedHashSet<Object>();
  static {
    PROP_TYPES.add(NAME);
    PROP_TYPES.add(MerlinData.COLOR);
    PROP_TYPES.add(MerlinData.OPACITY);
    PROP_TYPES.add(MerlinData.VISIBILITY);
    PROP_TYPES.add(RESTRICTED_PROFILES);
  }

  private static final Predicate<ICompElement> s_filter = new TypeFilter(QueuePath.class, QueueService.class);

  public QueueObject(String name) {
    super(name);
  }

  // --- SOME CUSTOM +/-CRUD ---
  /** Ensures the restricted profiles are a non-null Set after loading */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Older saved data may hold null or a non-Set collection here; getRestrictedProfiles casts to
    // Set, so both are replaced with an identity set.
    in.defaultReadObject();
    if (d_restrictedProfiles == null) {
      d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();
    }
    else if (!(d_restrictedProfiles instanceof Set)) {
      d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>(d_restrictedProfiles);
    }
  }

  /** Custom surrogate equality check */
  @Override
  public boolean surrogateEquals(Object obj) {
    if (obj == this) return true;
    // The classes must match exactly, so a subclass instance never compares equal.
    if (obj == null || !obj.getClass().equals(getClass()))
      return false;
    QueueObject qo = (QueueObject) obj;
    return Objects.equals(getName(), qo.getName()) &&
        Objects.equals(d_color, qo.d_color) &&
        d_transparency == qo.d_transparency &&
        // Use surrogate comparison b/c this object is interested in commonality rather than identity
        theUtil.surrogateSetsEqual(d_restrictedProfiles, qo.d_restrictedProfiles) &&
        theUtil.surrogateSetsEqual(getMembers(), qo.getMembers());
  }

  // --- GETTERS/SETTERS (all notify if there is a change) ---
  // --- COMMON GETTERS/SETTERS ---
  @Override
  public void setName(final String name) {
    super.setName(name);
    changedEvt();
  }

  public void setColor(Color c) {
    if (!Objects.equals(d_color, c)) {
      d_color = c;
      // The ICompElement's colors are set by this object's color => notify them
      for (IQueueElement elem : getMembers(IQueueElement.class)) {
        elem.changedEvt(MerlinData.COLOR);
      }
      changedEvt(MerlinData.COLOR);
    }
  }

  public Color getColor() { return d_color; }

  public void setOpacity(float opacity) {
    // Opacity is kept as transparency, e.g. opacity 0.75 is stored as 0.25.
    float trans = 1.0f - opacity;
    if (theUtil.eq(trans, d_transparency, 0.0)) return;
    // Set the transparency, then pass the opacity and notify
    d_transparency = trans;
    // The ICompElement's opacity are set by this object's opacity => notify them
    for (IQueueElement elem : getMembers(IQueueElement.class)) {
      elem.changedEvt(MerlinData.OPACITY);
    }
    changedEvt(MerlinData.OPACITY);
  }

  /** @return The opacity*/
  public float getOpacity() { return 1.0f - d_transparency; }

  public Color getDisplayColor() { return MerlinDispProps.applyAlpha(getColor(), getOpacity()); }

  /**
   * The given set is stored as is, not copied.
   */
  public void setRestrictedProfiles(Set<OccProfile> profs) { d_restrictedProfiles = profs; }

  /**
   * This cast relies on readObject and the setters always leaving a Set here.
   */
  public Set<OccProfile> getRestrictedProfiles() { return (Set<OccProfile>) d_restrictedProfiles; }

  /** @return The names of the restricted profiles */
  public List<String> getRestrictedProfiles_Strings() {
    List<String> profs = new ArrayList<String>();
    for (OccProfile prof : d_restrictedProfiles) {
      profs.add(prof.getName());
    }
    return profs;
  }

  // --- IPropertySet IMPLEMENTATION ---
  @Override
  public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

  public <T> void setProperty(final IPropertySet.Prop<T> prop, T value) { setProperty((Object) prop, value); }

  @Override
  @SuppressWarnings("unchecked")
  public <T> void setProperty(final Object property, T value) {
    if (property == NAME) {
      setName((String) value);
    }
    else if (property == MerlinData.COLOR) {
      setColor((Color) value);
    }
    else if (property == MerlinData.OPACITY) {
      // An OPACITY value must be an IOpacity and a VISIBILITY value a non-null Boolean, or the
      // cast or unboxing throws.
      setOpacity(((IOpacity) value).getValue());
    }
    else if (property == MerlinData.VISIBILITY) {
      setVisible((Boolean) value);
    }
    else if (property == RESTRICTED_PROFILES) {
      setRestrictedProfiles((Set<OccProfile>) value);
    }
    else {
      // With assertions disabled, unknown properties are silently ignored.
      assert (false) : "Unsupported Operation: <EgressAgent>.setProperty(" + property + ")";
    }
  }

  @Override
  public Object getProperty(Object property) {
    if (property == NAME) {
      return getName();
    }
    else if (property == MerlinData.COLOR) {
      return getColor();
    }
    else if (property == MerlinData.OPACITY) {
      return new Opacity(getOpacity());
    }
    else if (property == MerlinData.VISIBILITY) {
      return isVisible();
    }
    else if (property == RESTRICTED_PROFILES) {
      return getRestrictedProfiles();
    }
    return NOT_SUPPORTED;
  }

  // --- OTHER STUFF ---
  @Override
  public void restoreFrom(final Object obj) {
    if (!(obj instanceof QueueObject)) return;
    QueueObject qo = (QueueObject) obj;
    // Updates are paused so that the notifications from the setters below are held until
    // resumeUpdates.
    pauseUpdates();
    super.restoreFrom(obj);
    setVisible(qo.isVisible());
    setOpacity(qo.getOpacity());
    setColor(qo.getColor());
    setRestrictedProfiles(qo.getRestrictedProfiles());
    resumeUpdates();
  }

  // Change addition to filter out ICompElements that are not QueuePaths or QueueServices
  @Override
  public void add(final ICompElement obj) {
    // Anything that is not a QueuePath or QueueService is dropped without notice.
    if (!getFilter().test(obj)) return;
    super.add(obj);
  }

  // Change addAll to filter out non-IQueueElement ICompElements (for Paste operation IN PARTICULAR)
  @Override
  public void addAll(Collection<? extends ICompElement> objs) {
    // Only IQueueElement instances in the pasted collection are passed on.
    super.addAll(theUtil.filter(objs, IQueueElement.class));
  }

  @Override
  public Predicate<ICompElement> getFilter() { return s_filter; }

  /**
   * Queues hold no subgroups, so newGroup returns null.
   */
  @Override
  public boolean canAddGroup() { return false; }

  @Override
  public Composite<?> newGroup(String name) { return null; }

  @Override
  public void replaceDependency(MerlinData md, Object old, Object replacement) {
    assert (old != null);
    // A copy is edited so the current set is left untouched; the change is then applied through
    // setProperty. A null or non-profile replacement only removes the old profile.
    Set<OccProfile> newProfiles = new LinkedIdentityHashSet<OccProfile>(getRestrictedProfiles());
    newProfiles.remove(old);
    if (replacement != null && replacement instanceof OccProfile) {
      newProfiles.add((OccProfile) replacement);
    }
    setProperty(RESTRICTED_PROFILES, newProfiles);
  }

  /**
   * Restricted profiles are recorded as weak links, so replaceDependency is called when one of
   * them is replaced or removed.
   */
  public void takeDepSnapshot(DepList deps) { deps.add(DLink.WEAK, getRestrictedProfiles()); }

  public void validate(MerlinData md, SimError.Level errLevel, Consumer<SimError> errors) {
    final QueueObject qo = this;

    if (qo.flatten(QueueService.class).isEmpty()) {
      errors.accept(new SimError(errLevel, Intl.intl("A Queue must contain at least one Service."),
          Intl.intl("Delete or add a Service."), this));
    }
    // Both missing-element errors can be reported, but without a Path the profile check below
    // cannot run.
    if (qo.flatten(QueuePath.class).isEmpty()) {
      errors.accept(new SimError(errLevel, Intl.intl("A Queue must contain at least one Path."),
          Intl.intl("Delete or add a Path."), qo));
      return;
    }

    // Retain all potentiality throughout the paths
    Set<OccProfile> qProfs = qo.getRestrictedProfiles();

    // use intersection of allowed profiles to allow empty sets to be all allowed
    Set<OccProfile> allPathRestrictedProfs = new LinkedIdentityHashSet<OccProfile>();
    // Start from every profile in the model and narrow it to those that every restricting Path
    // accepts. With profiles {A,B,C} and Paths {A,B}, {} and {B,C}, only {B} remains.
    for (OccProfile prof : md.profiles.flatten(OccProfile.class))
      allPathRestrictedProfs.add(prof);

    for (Iterator<QueuePath> iter = qo.flatten(QueuePath.class).iterator(); iter.hasNext();) {
      Set<OccProfile> pathProfs = iter.next().getRestrictedProfiles();
      // If an empty set, the path accepts all profiles, so skip it
      if (pathProfs.isEmpty()) {
        continue;
      }

      // If not an empty set, then store only what the next is willing to deal with
      allPathRestrictedProfs.removeIf(qProf -> !pathProfs.contains(qProf));
    }

    // An empty queue set never fails. With queue {A,B} and the result {B}, A raises the error.
    for (OccProfile prof : qProfs)
      if (!allPathRestrictedProfs.contains(prof)) {
        errors.accept(new SimError(errLevel,
            Intl.intl("A Queue allows a profile that its Path(s) cannot accept."),
            Intl.intl("Change the Accepted Profiles in the Queue or Path"), qo));
        // Only the first profile that fails is reported.
        return;
      }
  }
}
