package merlin;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.actions.Save;
import merlin.data.MerlinData;
import merlin.mv.ModelView;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TeciProps;

/**
 * The running editor: the open model and the user's settings. Only the members the model code uses are here; the
 * user interface subclasses it. getApp() is null when no editor runs (simulator, command line tools).
 */
public abstract class MerlinApp extends Application {
	/** Name of the preferences file in the application data folder. */
	private static final String PREFS_FILE = "pathfinder.properties";

	private final MerlinData d_data = new MerlinData(true);
	private final UnitSystem d_unitSystem = SIUS.getInstance();
	/** The main window, set by the user interface; null when headless. */
	protected JFrame d_mainFrame;
	/** The 3D view of the model, set by the user interface; null when headless. */
	protected ModelView d_modelView;
	private int d_waitDepth;

	protected MerlinApp(String[] args) {
		super(Version.NAME, args, 0);
	}

	public static MerlinApp getApp() {
		Application app = Application.getApp();
		return app instanceof MerlinApp ? (MerlinApp) app : null;
	}

	public MerlinData getData() {
		return d_data;
	}

	public UnitSystem getUnitSystem() {
		return d_unitSystem;
	}

	/** True when the program runs with the "fp" system property (extra assisted evacuation options). */
	public static boolean isFP() {
		return System.getProperty(MerlinPrefs.SYSTEM_FP) != null;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	public ModelView getModelView() {
		return d_modelView;
	}

	/** The frame in front (for dialogs): the focused frame, the owner frame of a focused dialog, else the main frame. */
	public Frame getActiveFrame() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		return w != null ? (Frame) w : d_mainFrame;
	}

	/** Shows the wait cursor until the matching endWaitCursor (calls nest). */
	public void beginWaitCursor() {
		if (d_waitDepth++ == 0 && d_mainFrame != null)
			d_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor() {
		if (--d_waitDepth == 0 && d_mainFrame != null)
			d_mainFrame.setCursor(Cursor.getDefaultCursor());
	}

	/** Offers to save a modified model; false if the user cancelled (or the save failed). */
	public boolean promptSaveIfModified() {
		if (!d_data.modified || d_mainFrame == null)
			return true;
		int opt = JOptionPane.showConfirmDialog(getActiveFrame(), Intl.intl("The model has been modified. Save the changes?"),
				Version.NAME, JOptionPane.YES_NO_CANCEL_OPTION);
		if (opt == JOptionPane.YES_OPTION)
			return Save.save(this, d_data);
		return opt == JOptionPane.NO_OPTION;
	}

	/** Remembers the folder of the file as the one file dialogs start in (preference OPEN_DIR_PREF). */
	public void setWorkingDir(String fn) {
		File dir = new File(fn).getAbsoluteFile().getParentFile();
		if (dir != null)
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, dir.getPath());
	}

	/** Shows an error message (on stderr when headless). */
	public void error(String title, String msg) {
		if (d_mainFrame == null)
			System.err.println(title + ": " + msg);
		else
			JOptionPane.showMessageDialog(getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
	}

	/** The folder for the program's own files: %APPDATA%/name on Windows, ~/.name elsewhere. */
	public static String getAppDataDir(String name) {
		String appData = System.getenv("APPDATA");
		if (appData != null)
			return appData + File.separator + name;
		return System.getProperty("user.home") + File.separator + "." + name.toLowerCase();
	}

	/** The saved preferences; an IOException if there are none or they cannot be read. */
	public static TeciProps loadAppPreferences() throws IOException {
		TeciProps props = new TeciProps();
		try (InputStream in = new FileInputStream(new File(getAppDataDir(Version.NAME), PREFS_FILE))) {
			props.load(in);
		}
		return props;
	}

	/** Writes the preferences where loadAppPreferences reads them. */
	public static void saveAppPreferences(TeciProps props) throws IOException {
		File f = new File(getAppDataDir(Version.NAME), PREFS_FILE);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			props.store(out, Version.FULL_NAME);
		}
	}
}
