/* Stand-in for the maker's library class thunderheadeng.io.FilenameManager (not available): only the members this project calls, written from their callers. */
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FilenameManager {
    private FilenameManager() {
    }

    /** {name without extension, extension without the dot} ("" when there is none). */
    public static String[] splitFilename(String name) {
        int dot = name.lastIndexOf('.');
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (dot <= sep)
            return new String[] { name, "" };
        return new String[] { name.substring(0, dot), name.substring(dot + 1) };
    }

    /** The file named relative to dir (or the absolute name); null if requireExists and there is no such file. */
    public static File resolveFile(File dir, String name, boolean requireExists) {
        File f = new File(name);
        if (!f.isAbsolute())
            f = new File(dir, name);
        return requireExists && !f.exists() ? null : f;
    }

    /** The filename relative to fromPath (to its folder if fromIsFile); the absolute name when on another root. */
    public static String getRelativeFilename(String fromPath, String filename, boolean fromIsFile) {
        Path from = Paths.get(fromPath).toAbsolutePath();
        if (fromIsFile)
            from = from.getParent();
        Path to = Paths.get(filename).toAbsolutePath();
        try {
            return from.relativize(to).toString();
        } catch (IllegalArgumentException e) {
            return to.toString();
        }
    }
}
