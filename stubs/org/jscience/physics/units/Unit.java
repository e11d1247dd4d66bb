/* Stand-in for JScience 3's org.jscience.physics.units.Unit (not available): only the members this project calls, written from their callers. */
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/** A unit: a factor to the product of the base units (m, s) raised to integer powers; other symbols are dimensionless alternates. */
public class Unit implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Unit ONE = new Unit("", 1.0, new TreeMap<>());

    private final String d_symbol;
    private final double d_factor;
    private final TreeMap<String, Integer> d_dims;

    Unit(String symbol, double factor, TreeMap<String, Integer> dims) {
        d_symbol = symbol;
        d_factor = factor;
        d_dims = dims;
    }

    static Unit base(String symbol) {
        TreeMap<String, Integer> dims = new TreeMap<>();
        dims.put(symbol, 1);
        return new Unit(symbol, 1.0, dims);
    }

    /** This unit scaled by the given factor, under a new symbol. */
    Unit scaled(String symbol, double factor) {
        return new Unit(symbol, d_factor * factor, d_dims);
    }

    /** The same quantity under another symbol (e.g. ONE.alternate("pers")); like JScience, it converts to and from this unit. */
    public Unit alternate(String symbol) {
        return new Unit(symbol, d_factor, d_dims);
    }

    public Unit times(Unit u) {
        return product(u, 1, d_symbol.isEmpty() ? u.d_symbol : u.d_symbol.isEmpty() ? d_symbol : d_symbol + "*" + u.d_symbol);
    }

    public Unit divide(Unit u) {
        String s = u.d_symbol.isEmpty() ? d_symbol : (d_symbol.isEmpty() ? "1" : d_symbol) + "/" + u.d_symbol;
        return product(u, -1, s);
    }

    public Unit pow(int n) {
        TreeMap<String, Integer> dims = new TreeMap<>();
        d_dims.forEach((k, v) -> dims.put(k, v * n));
        String s = d_symbol.matches(".*[*/].*") ? "(" + d_symbol + ")" : d_symbol;
        return new Unit(d_symbol.isEmpty() || n == 1 ? d_symbol : s + "^" + n, Math.pow(d_factor, n), dims);
    }

    private Unit product(Unit u, int sign, String symbol) {
        TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
        for (Map.Entry<String, Integer> e : u.d_dims.entrySet())
            dims.merge(e.getKey(), sign * e.getValue(), Integer::sum);
        dims.values().removeIf(v -> v == 0);
        return new Unit(symbol, sign > 0 ? d_factor * u.d_factor : d_factor / u.d_factor, dims);
    }

    public boolean isCompatible(Unit u) {
        return d_dims.equals(u.d_dims);
    }

    public Converter getConverterTo(Unit u) {
        if (!isCompatible(u))
            throw new IllegalArgumentException(this + " is not compatible with " + u);
        return new Converter(d_factor / u.d_factor);
    }

    /** Parses a unit written as by toString, e.g. "m/s", "1/m^2", "cm", "%"; an unknown symbol becomes a dimensionless alternate unit. */
    public static Unit valueOf(CharSequence text) {
        String s = text.toString().replace(" ", "");
        int[] pos = {0};
        Unit u = parseProduct(s, pos);
        if (pos[0] != s.length())
            throw new IllegalArgumentException("Bad unit: " + text);
        return u;
    }

    private static Unit parseProduct(String s, int[] pos) {
        Unit u = parseFactor(s, pos);
        while (pos[0] < s.length() && (s.charAt(pos[0]) == '*' || s.charAt(pos[0]) == '/')) {
            char op = s.charAt(pos[0]++);
            Unit f = parseFactor(s, pos);
            u = op == '*' ? u.times(f) : u.divide(f);
        }
        return u;
    }

    private static Unit parseFactor(String s, int[] pos) {
        Unit u;
        if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
            pos[0]++;
            u = parseProduct(s, pos);
            pos[0]++; // ')'
        } else {
            int start = pos[0];
            while (pos[0] < s.length() && "*/^()".indexOf(s.charAt(pos[0])) < 0)
                pos[0]++;
            u = symbolUnit(s.substring(start, pos[0]));
        }
        if (pos[0] < s.length() && s.charAt(pos[0]) == '^') {
            int start = ++pos[0];
            while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '-'))
                pos[0]++;
            u = u.pow(Integer.parseInt(s.substring(start, pos[0])));
        }
        return u;
    }

    private static Unit symbolUnit(String sym) {
        Unit u = knownUnit(sym);
        // Only the "c" prefix is recognised here, so a symbol such as "km" becomes a dimensionless
        // alternate unit in this stub, unlike JScience's standard unit format, which parses
        // SI-prefixed symbols.
        if (u == null && sym.length() > 1 && sym.charAt(0) == 'c')
            u = knownUnit(sym.substring(1)) == null ? null : SI.CENTI(knownUnit(sym.substring(1)));
        // An unrecognised symbol never fails in this stub, unlike JScience's Unit.valueOf, which
        // throws IllegalArgumentException for text it cannot parse.
        return u != null ? u : ONE.alternate(sym);
    }

    private static Unit knownUnit(String sym) {
        for (Unit u : new Unit[] { SI.METER, SI.SECOND, SI.RADIAN, NonSI.FOOT, NonSI.INCH, NonSI.MINUTE, NonSI.DEGREE_ANGLE,
                NonSI.PERCENT })
            if (u.d_symbol.equals(sym))
                return u;
        return sym.isEmpty() || sym.equals("1") ? ONE : sym.equals("\u00b0") ? NonSI.DEGREE_ANGLE : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit && ((Unit) o).d_factor == d_factor && ((Unit) o).d_dims.equals(d_dims);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(d_factor) * 31 + d_dims.hashCode();
    }

    @Override
    public String toString() {
        return d_symbol;
    }
}
