/* Stand-in for the maker's library class thunderheadeng.io.ExampleFileFilter (not available): only the members this project calls, written from their callers. */
package thunderheadeng.io;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/** Accepts folders and files with one of the extensions (given without dot, any case). */
public class ExampleFileFilter extends FileFilter {
    private final String[] d_exts;
    private final String d_desc;

    public ExampleFileFilter(String ext, String desc) {
        this(desc, new String[] { ext });
    }

    public ExampleFileFilter(String desc, String[] exts) {
        d_desc = desc;
        d_exts = exts;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String e : d_exts)
            if (name.endsWith("." + e.toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder(d_desc).append(" (");
        for (int i = 0; i < d_exts.length; i++)
            sb.append(i > 0 ? ", *." : "*.").append(d_exts[i]);
        return sb.append(')').toString();
    }
}
