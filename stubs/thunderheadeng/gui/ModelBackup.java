/* Stand-in for the maker's library class thunderheadeng.gui.ModelBackup (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/** Backup copies of model files: the backup of a file is kept beside it with the suffix ".bak" (a reserved path). */
public class ModelBackup {
    /** Default time between automatic backup saves. */
    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(5.0, NonSI.MINUTE);

    private static final String SUFFIX = ".bak";

    /** Whether the path is a backup file (not to be treated as a model of its own). */
    public boolean isReservedPath(String filename) {
        return filename != null && filename.endsWith(SUFFIX);
    }

    /** Copies the model file to its backup (a backup is not backed up again); false if the copy failed. */
    public boolean createBackupFile(String filename) {
        if (isReservedPath(filename))
            return true;
        try {
            Files.copy(new File(filename).toPath(), new File(filename + SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The backup of the model file, null if there is none. */
    public File getBackupFile(String filename) {
        File bak = new File(filename + SUFFIX);
        return !isReservedPath(filename) && bak.isFile() ? bak : null;
    }
}
