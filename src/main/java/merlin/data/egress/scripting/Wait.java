/*
 * Behavior action that pauses the occupant for a distributed amount of time before the sequence
 * continues. The time is reached through the TIME property key and drives equality, the displayed
 * name and change events. Custom deserialization upgrades older data that held a fixed time.
 * Unlike the other actions here, it is not immediate.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class Wait extends AMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = -7002352485265400649L;
	
	/**
	 * This is a plain string key, and getProperty and setProperty compare against it by identity,
	 * so callers must pass this exact constant.
	 */
	public static final Object TIME = "Wait.TIME";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME, TIME});

	/** [IDistributedVal<UnitDouble>] The period of time during which to wait before continuing the current behavior sequence. */
	private Object d_time;
	
	public Wait(final IDistributedVal<UnitDouble> time) {
		this.d_time = time;
	}
	private int surrogateHashCode() {
		int hash = 7;
		return 31 * hash + theUtil.hashCode(getProperty(TIME));
	}
	@Override
	public boolean surrogateEquals(final Object comparable) {
		if (comparable == this) return true;
		if (comparable == null || this.getClass() != comparable.getClass()) return false;
		else return 	this.getProperty(TIME).equals(((Wait) comparable).getProperty(TIME));
	}
	// Older files stored the wait time as a plain UnitDouble
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // For example, a stored 10 s UnitDouble becomes a ConstantCurve of 10 s, so getWaitTime's
        // cast then holds.
        if (d_time instanceof UnitDouble) {
        	final UnitDouble ud = (UnitDouble) d_time;
        	d_time = new ConstantCurve(ud);
        }
    }
	
	@Override
	public Object getRestoreObj() {
		return this.clone();
	}
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof Wait)) return;
		final Wait wait = (Wait) obj;
		pauseUpdates();
		// Going through the setter means a change event fires only when the restored time differs
		// from the current one.
		setWaitTime(wait.getWaitTime());
		resumeUpdates();
	}
	@Override
	public boolean mustBeLast() {return false;}
	@Override
	public boolean isTerminal() {return false;}
	@Override
	public boolean isImmediate() {return false;}
	@Override
	public String getName() {
		// The label follows the curve's toString, which is why setName ignores its argument.
		String time = getWaitTime().toString();
		return String.format(Intl.intl("Wait (%s)"), time);
	}
	@Override
	public void setName(final String name) {/* Dependent on internal state */}
	
	public IDistributedVal<UnitDouble> getWaitTime() {
		return (IDistributedVal<UnitDouble>) d_time;
	}
	public void setWaitTime(final IDistributedVal<UnitDouble> time) {
		// Equal times are skipped, so reassigning an equal curve fires no TIME event.
		if (!d_time.equals(time)) {
			d_time = time;
			changedEvt(TIME);
		}
	}
	@Override
	public Set<Object> getPropTypes(final int options) { return PROP_TYPES; }
	@Override
	public Object getProperty(final Object property) {
		if (property == TIME)		return getWaitTime();
		else if (property == NamedMerlinObj.NAME)	return getName();
		else						return ICompElement.NOT_SUPPORTED;
	}
	@Override
	public <T> void setProperty(final Object property, final T value) {
		if (property == TIME)		setWaitTime((IDistributedVal<UnitDouble>) value);
		else if (property == NamedMerlinObj.NAME)	setName((String) value);
	}
}
