package merlin.actions;

/** An editor operation that a menu item or button (its UIHook) runs; disabling the operation disables them. */
public abstract class AMerlinOp implements MerlinOp {
	private boolean d_enabled = true;
	UIHook d_hook;

	public void setEnabled(boolean enabled) {
		d_enabled = enabled;
		if (d_hook != null)
			d_hook.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return d_enabled;
	}
}
