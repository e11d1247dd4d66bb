package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Handles agent separation.
 */
public abstract class ASeparationCalc implements Serializable
{
    static final long serialVersionUID=1L;

    private Vector3d d_idealMoveVec;
    private double d_idealMoveDist;

    public boolean isSeparating()
    { return d_idealMoveVec!=null; }

    public Vector3d getMoveVec()
    { return d_idealMoveVec; }

    public void init(KB kb, WallSlider wallSlider,OccInfo oi, SeekInfo seekInfo, Senses senses)
    {
        Pair<Vector3d,Double> move=calcMove(kb,wallSlider,oi,seekInfo,senses);
        d_idealMoveVec=move.v1;
        d_idealMoveDist=move.v2;
    }

    /**
     * Passes on the agents into which we cannot move and therefore any directions that drive
     * us into them should be marked as high-cost.
     */
    protected abstract void getHighCostOccs(Consumer<OccAgent> highCostOccs);

    /**
     * @param highCostOccs Can be null if not needed.
     */
    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, Consumer<OccAgent> highCostOccs)
    {
        if(d_idealMoveVec==null)
        {
            // No separation needed, so always max-speed.
            return new double[]{0,oi.cache.maxVel};
        }

        if(dir==null)
        {
            if(d_idealMoveDist==0)
            { return new double[]{0,oi.cache.maxVel}; }

            if(highCostOccs!=null)
            { getHighCostOccs(highCostOccs); }
            return new double[]{1,0}; // Never stand still when we need to be moving
        }

        if(highCostOccs!=null)
        { getHighCostOccs(highCostOccs); }

        // We don't divide by total len since we want high cost when we step into smaller collisions,
        // even when length is very small.
        double dot=dir.dot(d_idealMoveVec);
        dot=InvSteerUtil.clampCost(dot);
        double cost=1.0-dot;

        double moveDist=(dot==0 ? 0 : (d_idealMoveDist*dot));
        return new double[]{cost,InvSteerUtil.getMaxVelToStop(kb, oi, moveDist)};
    }

    protected abstract Pair<Vector3d,Double> calcMove(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses);
}
