/* Stand-in for the maker's library class thunderheadeng.io.IOUtil (not available): only the members this project calls, written from their callers. */
package thunderheadeng.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public final class IOUtil {
    private IOUtil() {
    }

    /** A buffered writer of UTF-8 text to the file. */
    public static PrintWriter newPrintWriterUTF8(String path) throws IOException {
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)));
    }
}
