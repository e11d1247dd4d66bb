/* Stand-in for the maker's library class thunderheadeng.util.Global (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public final class Global {
    private Global() {
    }

    /** The number for display in the default locale, with at most 3 decimals. */
    public static String format(double v) {
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(3);
        f.setGroupingUsed(false);
        return f.format(v);
    }

    private static final Pattern NUMBER = Pattern.compile("\\s*([-+]?(?:NaN|Infinity|\\d*[.,]?\\d+(?:[eE][-+]?\\d+)?))\\s*(.*?)\\s*");

    /** Parses a number followed by an optional unit symbol, e.g. "1.2 m/s"; without symbol the unit is defUnit (ONE if null). */
    public static UnitDouble parseUnitDouble(CharSequence text, Unit defUnit, Locale locale) throws ParseException {
        Matcher m = NUMBER.matcher(text);
        if (!m.matches())
            throw new ParseException("Not a number with unit: " + text, 0);
        char sep = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        try {
            return new UnitDouble(Double.parseDouble(m.group(1).replace(sep, '.')), m.group(2).isEmpty() ? (defUnit != null ? defUnit : Unit.ONE) : Unit.valueOf(m.group(2)));
        } catch (RuntimeException e) {
            throw new ParseException("Bad number or unit in: " + text, 0);
        }
    }
}
