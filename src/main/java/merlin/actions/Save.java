package merlin.actions;

import java.io.File;
import java.io.IOException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

/** Saves the model, asking for a file when it has none (or when it was opened from a backup). */
public class Save {
	private static boolean s_forceSavePrompt;

	/** When set, the next save asks for a file even if the model has one (a restored backup must not overwrite it). */
	public static void setForceSavePrompt(boolean force) {
		s_forceSavePrompt = force;
	}

	/** True if saved. */
	public static boolean save(MerlinApp app, MerlinData md) {
		File f = md.filename == null || s_forceSavePrompt ? guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF, md.getNewFilename(".pth"), "pth",
				Intl.intl("Pathfinder Model")) : new File(md.filename);
		if (f == null)
			return false;
		try {
			MerlinIO.writeModel(f.getAbsolutePath(), md);
			md.filename = f.getAbsolutePath();
			md.modified = false;
			s_forceSavePrompt = false;
			return true;
		} catch (IOException e) {
			app.error(Intl.intl("File Error"), guiUtil.formatError(String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e));
			return false;
		}
	}
}
