package common.geom;

import javax.vecmath.Vector3d;

/** Angle helpers. */
public class Trig {

    /** Signed angle (radians, in (-pi, pi]) in the XY plane turning from a to b, counter-clockwise positive. */
    public static double angle(Vector3d a, Vector3d b) {
        return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
    }
}
