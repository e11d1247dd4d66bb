/* Stand-in for JScience 3's org.jscience.physics.units.NonSI (not available): only the members this project calls, written from their callers. */
package org.jscience.physics.units;

public final class NonSI {
    private NonSI() {
    }

    public static final Unit FOOT = SI.METER.scaled("ft", 0.3048);
    public static final Unit INCH = SI.METER.scaled("in", 0.0254);
    public static final Unit MINUTE = SI.SECOND.scaled("min", 60.0);
    public static final Unit DEGREE_ANGLE = SI.RADIAN.scaled("deg", Math.PI / 180.0);
    public static final Unit PERCENT = Unit.ONE.scaled("%", 0.01);
}
