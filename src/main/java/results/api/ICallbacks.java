/*
 * Callbacks through which results code reaches its host: file choosers, root folder and name,
 * preferences, and length or time units.
 */
package results.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.filechooser.FileFilter;

import results.Intl;

import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

public interface ICallbacks {

    guiFileChooser getChooser(FileType fileType, Optional<String> defaultFileName, FileFilter... filters);
    
    /**
     * filterArgs is a flat list read in groups: a description followed by either one extension
     * string, or an Integer count and that many extension strings. For example, ("Images", 2,
     * "png", "jpg", "Movies", "avi") yields two filters. When open is true, an "All Supported
     * Types" filter covering every listed extension is inserted first.
     */
    default guiFileChooser getChooser(FileType fileType, Optional<String> defaultFileName, boolean open, Object... filterArgs) {
        List<String> allExtensions = new ArrayList<>();
        List<FileFilter> filters = new ArrayList<>();
        for (int m = 0; m < filterArgs.length;) {
            String desc = (String) filterArgs[m++];
            Object next = filterArgs[m++];
            if (next instanceof String) {
                String ext = (String)next;
                filters.add( new ExampleFileFilter(ext, desc) );
                allExtensions.add(ext);
            } else {
                // An entry that is neither String nor Integer makes the int cast below throw
                // ClassCastException.
                assert next instanceof Integer;
                int count = (int) next;
                String[] extensions = new String[count];
                for (int n = 0; n < count; n++) {
                    String ext = (String) filterArgs[m++];
                    extensions[n] = ext;
                    allExtensions.add(ext);
                }
                filters.add( new ExampleFileFilter(desc, extensions) );
            }
        }
        if (open)
            filters.add(0, new ExampleFileFilter(Intl.intl("All Supported Types"), theUtil.toArray(allExtensions, String.class)) );
        return getChooser(fileType, defaultFileName, theUtil.toArray(filters, FileFilter.class));
    }
    
    File getRootDir();
    
    String getRootName();
    
    TeciProps getPreferences();
    
    IUnitSrc getUnit(UnitType unitType);

}
