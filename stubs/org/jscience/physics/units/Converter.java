/* Stand-in for JScience 3's org.jscience.physics.units.Converter (not available): only the members this project calls, written from their callers. */
package org.jscience.physics.units;

/** Linear conversion between two compatible units. */
public class Converter {
    private final double d_factor;

    Converter(double factor) {
        d_factor = factor;
    }

    public double convert(double x) {
        return x * d_factor;
    }
}
