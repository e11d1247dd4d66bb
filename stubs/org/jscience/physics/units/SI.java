/* Stand-in for JScience 3's org.jscience.physics.units.SI (not available): only the members this project calls, written from their callers. */
package org.jscience.physics.units;

public final class SI {
    private SI() {
    }

    public static final Unit METER = Unit.base("m");
    public static final Unit SECOND = Unit.base("s");
    public static final Unit RADIAN = Unit.ONE.alternate("rad");

    public static Unit CENTI(Unit u) {
        return u.scaled("c" + u, 0.01);
    }
}
