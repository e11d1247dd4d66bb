/* Stand-in for the maker's library class thunderheadeng.gui.ModelBackup (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/** Periodic backup copies of the model being edited. */
public class ModelBackup {
    /** Default time between automatic backup saves. */
    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(5.0, NonSI.MINUTE);
}
