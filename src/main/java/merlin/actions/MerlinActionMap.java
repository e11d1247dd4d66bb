package merlin.actions;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;

/** The editor's keyboard shortcuts: defaults, which the user may redefine (kept in the preferences by id). */
public class MerlinActionMap {
	private static final Preferences KEYS = Preferences.userNodeForPackage(MerlinActionMap.class).node("keys");

	public enum Shortcut {
		UNDO("merlin.undo", KeyEvent.VK_Z), REDO("merlin.redo", KeyEvent.VK_Y);

		public final String key;
		final KeyStroke defStroke;

		Shortcut(String key, int keyCode) {
			this.key = key;
			this.defStroke = KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		}
	}

	/** Finds the key stroke of a shortcut id: the user's (a KeyStroke string in the preferences), else the default. */
	public static class MerlinCustomUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper {
		@Override
		public KeyStroke getKeyStrokeForID(String id) {
			String custom = KEYS.get(id, null);
			if (custom != null)
				return custom.isEmpty() ? null : KeyStroke.getKeyStroke(custom);
			for (Shortcut s : Shortcut.values())
				if (s.key.equals(id))
					return s.defStroke;
			return null;
		}
	}
}
