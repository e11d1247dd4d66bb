/* Stand-in for the maker's library class thunderheadeng.gui.guiFileChooser (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import javax.swing.JFileChooser;

/** A file chooser of the maker's programs (a plain Swing file chooser), opened in a directory. */
public class guiFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public guiFileChooser(String currentDir) {
        super(currentDir);
    }
}
