/*
 * Opens output streams for the simulator: UTF-8 text streams to a named file or to a serialized
 * output stream, and buffered binary data streams. It also closes streams and logs failures
 * instead of throwing them.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the simulator's output files.
 */
public class Output {

    private static final Logger LOGGER = Logger.getLogger(Output.class.getName());

    public static PrintStream openTxtStream(String filename) throws FileNotFoundException {
        File f = new File(filename);
        // Creates any missing parent directories; a bare file name has no parent, so nothing is
        // created.
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        return toPrintStream(new FileOutputStream(f));
    }

    public static PrintStream openTxtStream(SerializedOutputStream stream) throws FileNotFoundException {
        return toPrintStream(stream.stream());
    }

    public static DataOutputStream openBinStream(SerializedOutputStream stream) throws FileNotFoundException {
        return new DataOutputStream(new BufferedOutputStream(stream.stream()));
    }

    /**
     * A null stream is ignored, and an IOException is logged, not rethrown.
     */
    public static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
    }

    private static PrintStream toPrintStream(OutputStream os) {
        try {
            // Buffered with autoflush off, so nothing is sure to reach the file until the caller
            // flushes or closes.
            return new PrintStream(new BufferedOutputStream(os), false, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch does not run in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
