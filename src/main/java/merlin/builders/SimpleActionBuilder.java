/*
 * Builds one of three argument-free behavior actions, chosen by the Type given at construction.
 * Because there is nothing to configure, the builder is always valid and reset has no work to do.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.WaitUntilEnd;

public class SimpleActionBuilder extends ABehaviorActionBuilder {

  public enum Type {
    RESUME_PRIOR, REMOVE_OCC, WAIT_UNTIL_END
  }

  /**
   * Set only in the constructor and never changed afterwards, so every create() call on a builder
   * yields the same kind of action.
   */
  private Type d_type;

  public SimpleActionBuilder(MerlinData md, Type initialType) {
    super(md);

    d_type = initialType;
  }

  public Type getType() {
    return d_type;
  }

  @Override
  public boolean isValid() {
    // all instances of this class are valid
    return true;
  }

  @Override
  protected IBehaviorAction create() {
    // Each call returns a new action instance rather than a shared one.
    switch (d_type) {
    case REMOVE_OCC:
      return new RemoveOcc();
    case RESUME_PRIOR:
      return new ResumePrior();
    case WAIT_UNTIL_END:
      return new WaitUntilEnd();
    }

    // Reached only if Type gains a constant with no case above; with assertions enabled this
    // fails, otherwise create() returns null.
    assert false;
    return null;
  }

  @Override
  public void reset() {
    // nothing
  }
}
