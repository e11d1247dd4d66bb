package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/** Helpers shared by the inverse steering costs. */
public class InvSteerUtil {

    /** Clamps a cost to [0,1]. */
    public static double clampCost(double cost) {
        return cost < 0 ? 0 : (cost > 1 ? 1 : cost);
    }

    public static double getMaxVelToStop(KB kb, OccInfo oi, double dist) {
        return getMaxVelToStop(kb, oi, dist, oi.cache.currVel);
    }

    /**
     * The highest speed from which the agent can still stop within dist, given one time step at that
     * speed before braking: v*dt + v^2/(2a) = dist. Capped by the agent's max speed.
     */
    public static double getMaxVelToStop(KB kb, OccInfo oi, double dist, double currSpeed) {
        if (dist <= 0)
            return 0;
        if (Double.isInfinite(dist) || Double.isNaN(dist))
            return oi.cache.maxVel; // unbounded (NaN: an infinite distance scaled by 0, e.g. Tri.project2dLength on a flat tri)
        double a = oi.oa.getMaxStopAccel(kb);
        double dt = kb.getDt();
        double v = Double.isInfinite(a) ? dist / dt : a * (-dt + Math.sqrt(dt * dt + 2 * dist / a));
        return Math.min(oi.cache.maxVel, v);
    }

    /**
     * Rotates baseDir about the vertical by each angle (radians) and projects it on the agent's
     * floor; a NaN angle gives a null direction (stand still).
     */
    public static Vector3d[] generateSampleDirs(KB kb, OccAgent oa, Vector3d baseDir, double[] angles) {
        Vector3d[] dirs = new Vector3d[angles.length];
        for (int i = 0; i < angles.length; i++) {
            double a = angles[i];
            if (Double.isNaN(a))
                continue;
            double c = Math.cos(a), s = Math.sin(a);
            Vector3d d = new Vector3d(baseDir.x * c - baseDir.y * s, baseDir.x * s + baseDir.y * c, 0);
            d = Util.projectAlongZ(oa.getOcc().tri.plane, d);
            if (Util3D.safeNormalize(d, 1e-9) > 0)
                dirs[i] = d;
        }
        return dirs;
    }

    /** Positive if the steering agent has the higher priority. */
    public static int compare(KB kb, OccInfo oi, OccAgent other) {
        return OccPriority.compareLevels(oi.priority, other.getPriority(kb));
    }

    /**
     * Whether the agent may move apart from other: not from itself nor from passive (carried) agents;
     * when respecting priority, an idle agent does not give way to a lower priority idler.
     */
    public static boolean canSeparate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent other, int priorComp, boolean respectPriority) {
        if (other == oi.oa || other.getOcc().isPassive)
            return false;
        return !(respectPriority && priorComp > 0 && !seekInfo.seeking && other.isWaiting(kb));
    }

    /** Whether the moving agent steers around the idle one (only for idlers of higher priority). */
    public static boolean getYieldToIdler(KB kb, OccAgent mover, OccAgent idler) {
        return OccPriority.compareLevels(idler.getPriority(kb), mover.getPriority(kb)) > 0;
    }
}
