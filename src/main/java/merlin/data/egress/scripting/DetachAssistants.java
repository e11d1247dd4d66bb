/*
 * Defines an immediate, non-terminal behavior action that detaches assistants and exposes only a
 * fixed, localized name as a property. Cloning gives the copy its own property set, and
 * restoreFrom copies each entry of ALL_PROPS from another instance's set with updates paused
 * around the whole loop.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

//  Detaches assistants.
public class DetachAssistants extends AMerlinObj implements IBehaviorAction { 
  private static final long serialVersionUID = 1L;
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    new Object [] {
      NamedMerlinObj.NAME
    }
  );
  public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);


  // Instance vars.
  private PropertySet d_props = new PropertySet();




  @Override
  public DetachAssistants clone() {
    DetachAssistants clone = (DetachAssistants) super.clone();
    // super.clone leaves d_props pointing at this object's set, so it is replaced with a clone to
    // keep the copy from sharing it.
    clone.d_props = d_props.clone();
    
    return clone;
  }




  @Override
  public DetachAssistants getRestoreObj() {
    return clone();
  }




  @Override
  public void restoreFrom(Object obj) {
    // Any object that is not a DetachAssistants is ignored, so restoring from it leaves this
    // action unchanged.
    if (!(obj instanceof DetachAssistants))
      return;

    DetachAssistants ao = (DetachAssistants) obj;
    
    // The loop runs between pauseUpdates and resumeUpdates so the copied properties are applied as
    // one batch rather than one update per property.
    pauseUpdates();
    
    for ( IPropertySet.Prop prop : ALL_PROPS )
      d_props.setIfNotDefault(prop, ao.d_props.get(prop));
    
    resumeUpdates();
  }




  @Override
  public boolean surrogateEquals(Object comparable) {
    // Equality rests on class alone: any two DetachAssistants match, while a subclass instance or
    // null does not.
    return comparable == this || (comparable != null && comparable.getClass().equals(getClass()));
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
    return Intl.intl("Detach assistants");
  }
  

  /**
   * The name comes from getName's fixed label, so a requested name is dropped and setProperty with
   * NAME changes nothing.
   */
  @Override
  public void setName(String name) {
  }
    

  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES;
  }




  @Override
  public Object getProperty(Object property) {
    // IPropertySet.Prop keys are checked before NAME, and any other key yields NOT_SUPPORTED.
    if (property instanceof IPropertySet.Prop) 
      return get((IPropertySet.Prop<?>) property);
    else if (property == NamedMerlinObj.NAME)
      return getName();

    return ICompElement.NOT_SUPPORTED;
  }




  @Override
  public <T> void setProperty(Object property, T value) {
    if (property instanceof IPropertySet.Prop<?>)
      set((IPropertySet.Prop<T>) property, value);

    else if (property == NamedMerlinObj.NAME)
      setName((String)value);
  }




  public <T> T get(IPropertySet.Prop<T> prop) {
    return null;
  }




  public <T> void set(IPropertySet.Prop<T> prop, T value) {

  }
}
