/* Stand-in for the maker's library class thunderheadeng.gui.Application (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.io.File;

import thunderheadeng.util.TeciProps;

/** The base of a program and its preferences; the running one is {@link #getApp()}. Name and arguments are not kept: nothing reads them back. */
public abstract class Application {

    private static Application s_app;

    private final TeciProps d_prefs = new TeciProps();

    protected Application(String name, String[] args, int options) {
        s_app = this;
        loadLibraries();
    }

    public static Application getApp() {
        return s_app;
    }

    public TeciProps getPrefs() {
        return d_prefs;
    }

    /** Loads the native libraries the program needs. */
    protected void loadLibraries() {
    }

    /** Whether the folder is the one the program is installed in. */
    public boolean isInstallFolder(File folder) {
        return new File(folder, "lib").isDirectory();
    }

    public abstract void run() throws Exception;
}
