/*
 * Behavior action that stores a wait source and shows it in its name as Wait Until followed by the
 * formatted source in parentheses. The property interface exposes the name and the source under
 * the NAME and TIME_SOURCE keys. restoreFrom and getRestoreObj let undo and copy take a snapshot
 * and put both back.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class WaitUntil extends NamedMerlinObj implements IBehaviorAction
{
	static final long serialVersionUID = 1L;
	
	public static final Object TIME_SOURCE = "WaitUntil.TIME_SOURCE";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TIME_SOURCE);

	private IWaitUntilSrc d_waitUntilSrc;
	
	public WaitUntil(IWaitUntilSrc time) {
		d_waitUntilSrc = time;
	}
	
	@Override
	public String getName() {
		// The name is rebuilt from the current source on every call, so it follows setSource
		// rather than any stored name.
		return String.format(Intl.intl("Wait Until (%s)"), guiWaitSrcUtil.format(d_waitUntilSrc, false));
	}

	/// @grp Accessors
	public void setSource(IWaitUntilSrc waitTime) { d_waitUntilSrc = waitTime; }
	public IWaitUntilSrc getSource() { return d_waitUntilSrc; }
	
	/// @grp Undo/Redo, Copy/Paste
	@Override
	public void restoreFrom(Object obj) {
		// Any argument that is not a WaitUntil leaves this object unchanged.
		if(!(obj instanceof WaitUntil))
			return;
		WaitUntil wu = (WaitUntil)obj;
		// Both setters run between pauseUpdates and resumeUpdates, and the source is copied by
		// reference, not cloned.
		pauseUpdates();
		setSource(wu.d_waitUntilSrc);
		setName(wu.getName());
		resumeUpdates();
	}
	
	/// @grp Undo/Redo, Copy/Paste
	@Override
	public WaitUntil getRestoreObj() { return (WaitUntil)clone(); }
	
	/// @grp Property Interface
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}
	
	/// @grp Property Interface
	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys other than NAME and TIME_SOURCE are ignored, and a value of the wrong type for its
		// key throws ClassCastException.
		if(property.equals(NAME))
			setName((String)value);
		else if(property.equals(TIME_SOURCE))
			setSource((IWaitUntilSrc)value);
	}

	/// @grp Property Interface
	@Override
	public Object getProperty(Object property) {
		if(property.equals(NAME))
			return getName();
		else if(property.equals(TIME_SOURCE))
			return getSource();
		else
			return ICompElement.NOT_SUPPORTED;
	}
	
	/// @grp IBehaviorAction
	@Override
	public boolean mustBeLast() {
		// All three flags are false here, whereas WaitUntilEnd returns true for mustBeLast and
		// isTerminal.
		return false;
	}
	
	/// @grp IBehaviorAction
	@Override
	public boolean isTerminal() {
		return false;
	}
	
	/// @grp IBehaviorAction
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	private int surrogateHashCode() {
		int hash = 7;
		hash = 31*hash + theUtil.hashCode(getProperty(NAME));
		hash = 31*hash + theUtil.hashCode(getProperty(TIME_SOURCE));
		return hash;
	}

	/// @grp ICompElement
	@Override
	public boolean surrogateEquals(Object comparable) {
		if(comparable == this)
			return true;
		if(comparable == null || getClass() != comparable.getClass())
			return false;
		WaitUntil comparableWait = (WaitUntil)comparable;

		// Only the time source is compared; the name is not.
		if(!getProperty(TIME_SOURCE).equals(comparableWait.getProperty(TIME_SOURCE)))
			return false;

		return true;
	}
}
