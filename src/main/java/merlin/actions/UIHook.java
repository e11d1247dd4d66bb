package merlin.actions;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.gui.guiUtil;

/**
 * The menu/button action of an operation. The description is "name,key,short description[,long description]": '&' marks
 * the mnemonic in the name, key is the Ctrl accelerator ('-' for none).
 */
public class UIHook extends AbstractAction {
	private static final long serialVersionUID = 1L;
	/** Run option: show the wait cursor while the operation runs. */
	public static final int WAIT_CURSOR = 2;

	public final AMerlinOp op;
	private int d_runOptions = WAIT_CURSOR;

	public UIHook(AMerlinOp op, String desc) {
		this(op, desc, null);
	}

	/** runOptions: the options the action runs the operation with (see run; default WAIT_CURSOR). */
	public UIHook(AMerlinOp op, String desc, int runOptions) {
		this(op, desc, (Icon) null);
		d_runOptions = runOptions;
	}

	public UIHook(AMerlinOp op, String desc, Icon icon) {
		this.op = op;
		op.d_hook = this;
		String[] parts = desc.split(",");
		String name = parts[0];
		int amp = name.indexOf('&');
		if (amp >= 0 && amp + 1 < name.length()) {
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(name.charAt(amp + 1)));
			name = name.substring(0, amp) + name.substring(amp + 1);
		}
		putValue(NAME, name);
		if (parts.length > 1 && parts[1].length() == 1 && !parts[1].equals("-"))
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(Character.toUpperCase(parts[1].charAt(0)), Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		if (parts.length > 2)
			putValue(SHORT_DESCRIPTION, parts[2]);
		if (parts.length > 3)
			putValue(LONG_DESCRIPTION, parts[3]);
		if (icon != null)
			putValue(SMALL_ICON, icon);
		setEnabled(op.isEnabled());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		run(getComponent(e), formatForActionLog(op), op, d_runOptions);
	}

	/** Runs the operation on the application's model; errors it throws are shown over c. */
	public static void run(Component c, String logName, MerlinOp op, int options) {
		MerlinApp app = MerlinApp.getApp();
		LOGGER.log(Level.INFO, "Action: " + logName);
		Cursor old = c != null ? c.getCursor() : null;
		if (c != null && (options & WAIT_CURSOR) != 0)
			c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			op.run(app, app.getData());
		} catch (RuntimeException e) {
			LOGGER.log(Level.SEVERE, logName, e);
			guiUtil.showError(c, Intl.intl("Error"), String.format(Intl.intl("The operation, %s, failed."), logName), e);
		} finally {
			if (c != null && (options & WAIT_CURSOR) != 0)
				c.setCursor(old);
		}
	}

	public static Component getComponent(ActionEvent e) {
		return e != null && e.getSource() instanceof Component ? (Component) e.getSource() : null;
	}

	/** The name the action log records for an action. */
	public static String formatForActionLog(Object action) {
		return action.getClass().getName() + ".run";
	}

	/** An icon from the class path (null if missing). */
	public static Icon loadIcon(String path) {
		URL url = UIHook.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}

	private static final Logger LOGGER = Logger.getLogger(UIHook.class.getName());
}
