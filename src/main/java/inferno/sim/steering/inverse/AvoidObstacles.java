/*
 * Scores candidate steering directions by comparing each direction's sensed travel time against
 * geometry with that of a preferred direction. A call with isPreferredDir true and a non-null dir
 * records the preferred direction; until one is recorded, other directions get zero cost. Both
 * sensings are capped at the smaller of the goal distance and the sensing radius.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

/**
 * Calculates cost for geom collision.
 */
public class AvoidObstacles implements Serializable
{
    static final long serialVersionUID=1L;

    public static double getSensingRadius(KB kb, OccInfo oi)
    {
        double maxVel=oi.cache.maxVel;
        // The larger of the stopping distance from max speed and the distance covered at current
        // speed during the collision response time.
        return Math.max(OccAgent.calcStopDist(maxVel, oi.oa.getMaxStopAccel(kb)),oi.cache.currVel*oi.oa.getOcc().collisionResponseTime);
    }

    private final double d_sensingRadius;
    private double d_preferredDirTime=Double.NaN;
    private Vector3d d_preferredDir=null;
    private double d_maxT;

    public AvoidObstacles(KB kb,OccInfo oi, Senses senses, SeekInfo seekInfo)
    {
        assert senses.hasNearbyHazards(kb,oi);
        d_sensingRadius=getSensingRadius(kb, oi);
        double distToGoal=seekInfo.seekCurve.length();
        d_maxT=Math.min(distToGoal,d_sensingRadius);
    }

    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean separating, Vector3d dir, boolean isPreferredDir)
    {
        if(isPreferredDir && dir!=null)
        {
            d_preferredDir=dir;
            return new double[]{0,oi.cache.maxVel};
        }
        else if(!isPreferredDir && dir==null)
        { return new double[]{0,oi.cache.maxVel}; }

        double preferredDirTime=getPreferredDirTravelTime(kb, oi,senses,seekInfo);
        if(Double.isNaN(preferredDirTime))
        { return new double[]{0,oi.cache.maxVel}; } // No preferred dir, so we have to ignore this one

        Predicate<PathChange> pathFilter=seekInfo.transientPathFilter;
        double travelTime=senses.senseGeomTravelTime(kb, oi, dir,d_maxT,pathFilter);
        // Directions no slower than the preferred one cost nothing; otherwise a travel time of 3
        // against a preferred 2 gives 3/2-1 = 0.5 before clamping.
        if(theUtil.le(travelTime, preferredDirTime, 1e-9))
        { return new double[]{0,oi.cache.maxVel}; }

        double cost=InvSteerUtil.clampCost((travelTime/preferredDirTime)-1);
        double speed=oi.cache.maxVel;
        return new double[]{cost,speed};
    }

    private double getPreferredDirTravelTime(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo)
    {
        // NaN marks the preferred time as not yet sensed; once sensed, it is reused for every
        // later call.
        if(!Double.isNaN(d_preferredDirTime))
        { return d_preferredDirTime; }

        if(d_preferredDir==null)
        { return Double.NaN; } // No acceptable preferred dir.

        d_preferredDirTime=senses.senseGeomTravelTime(kb,oi,d_preferredDir,d_maxT,seekInfo.transientPathFilter);
        return d_preferredDirTime;
    }
}
