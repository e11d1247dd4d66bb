/*
 * Holds a named group of queue objects and nested queue groups, using a member filter built from
 * the QueueObject and QueueObjectComp types. New subgroups are created as the same class, and
 * equality compares name plus member contents.
 */
package merlin.data.egress.scripting.queues;

import java.util.Objects;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class QueueObjectComp extends Composite<QueueObject> implements IGotoQueueDestination {
  static final long serialVersionUID = 1L;

  private static final Predicate<ICompElement> s_filter =
      new TypeFilter(QueueObject.class, QueueObjectComp.class);

  public QueueObjectComp() {
    // The default group is named with the localized "Queues" string.
    this(Intl.intl("Queues"));
  }

  public QueueObjectComp(String name) {
    super(name);
  }

  /** Custom surrogate equality check */
  @Override
  public boolean surrogateEquals(Object obj) {
    if (obj == this) return true;
    // Requires the exact same runtime class, so a subclass instance never compares equal.
    if (obj == null || !obj.getClass().equals(getClass()))
      return false;
    QueueObjectComp qo = (QueueObjectComp) obj;
    return Objects.equals(getName(), qo.getName()) &&
        // Use surrogate comparison b/c this object is interested in commonality rather than identity
        theUtil.surrogateSetsEqual(getMembers(), qo.getMembers());
  }

  @Override
  public Predicate<ICompElement> getFilter() {
    return s_filter;
  }

  @Override
  public Composite<?> newGroup(String name) {
    return new QueueObjectComp(name);
  }

  @Override
  public Object getProperty(Object property) {
    // Matches the key by reference; every other property is resolved by the superclass.
    if (property == NamedMerlinObj.NAME) {
      return getName();
    }
    return super.getProperty(property);
  }

  @Override
  public String getNewGroupName() {
    return Intl.intl("Queue Group");
  }
}
