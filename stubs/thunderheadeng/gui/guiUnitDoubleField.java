/* Stand-in for the maker's library class thunderheadeng.gui.guiUnitDoubleField (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;

/** A field for a quantity with a unit (a UnitDouble): shown in the display unit; typed text may name another compatible unit. */
public class guiUnitDoubleField extends guiValueField {
    private static final long serialVersionUID = 1L;

    private final UnitDoubleVR d_range;
    private Unit d_displayUnit;

    public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range) {
        super(value);
        d_range = range;
        d_displayUnit = value.getUnit();
        setValue(value);
    }

    public Unit getDisplayUnit() {
        return d_displayUnit;
    }

    /** Shows the value in another unit (when the unit system changes). */
    public void setDisplayUnit(Unit unit) {
        d_displayUnit = unit;
        setValue(getValue());
    }

    @Override
    protected Object parse(String text) {
        try {
            UnitDouble v = Global.parseUnitDouble(text, d_displayUnit, Locale.getDefault());
            if (!v.getUnit().isCompatible(d_displayUnit))
                return null;
            v = new UnitDouble(v.getValue(d_displayUnit), d_displayUnit);
            return d_range.contains(v) ? v : null;
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    protected String format(Object value) {
        if (value == null || d_displayUnit == null)
            return super.format(value);
        String u = d_displayUnit.toString();
        String n = num(((UnitDouble) value).getValue(d_displayUnit));
        return u.isEmpty() ? n : n + " " + u;
    }
}
