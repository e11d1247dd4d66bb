/*
 * Idle behavior that seeks nothing. The seek curve is a zero-length polyline from the agent's
 * position to itself, the seek info has no direction and seeking false, and the sample directions
 * come from ANGLES around the agent's orientation. The cost makes standing still (a null
 * direction) free and any move dearer, so the agent moves only when the separation from
 * IdleSeparation outweighs that cost. Path following, door crossing, init and done do nothing.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SeekPolyline;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.Predicates;

/** Idles in place: stands still, but steps aside in any direction to keep apart from others. */
public class Wander implements ISeekCalc, Serializable {
    static final long serialVersionUID = 1L;
    /** Stand still first, then every 45 degrees around. */
    private static final double[] ANGLES = { Double.NaN, 0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2, 3 * Math.PI / 4, -3 * Math.PI / 4, Math.PI };

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
        // Both ends are the current position, so the curve has length zero and pulls in no
        // direction.
        return new SeekCurve(new SeekPolyline(Arrays.asList(oa.getPos(), oa.getPos())), Predicates.alwaysTrue());
    }

    @Override
    public PathFollow getPathFollow(OccAgent oa) {
        return null;
    }

    @Override
    public void done(KB kb, OccAgent oa, boolean isExit) {
    }

    @Override
    public Vector3d getIdleOrient(KB kb, OccAgent oa) {
        return null;
    }

    @Override
    public void doorCrossed(double t, OccAgent oa, DoorQueue queue) {
    }

    @Override
    public void init(KB kb, OccInfo oi, IParametric3D seekCurve) {
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccInfo oi) {
        // The flag passed on is true when the force_separation parameter is set or the agent's
        // current node is a transport node.
        return new IdleSeparation(kb, oi, kb.getParams().force_separation || oi.oa.getOcc().curNode.isTransportNode());
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo oi) {
        // A full circle of sensing, matching sample directions that reach all the way around the
        // agent.
        return 2 * Math.PI;
    }

    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
        return new SeekInfo(seek, null, false);
    }

    @Override
    public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options) {
        // The leading NaN in ANGLES is the stand-still sample; the remaining entries step 45
        // degrees each way from the current orientation up to 180 degrees.
        return InvSteerUtil.generateSampleDirs(kb, oi.oa, oi.oa.getOcc().orient, ANGLES);
    }

    /**
     * Returns a two-value cost: {0, 0} for a null direction and {0.5, maxVel} for every move,
     * whatever its angle.
     */
    @Override
    public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir) {
        // standing is free; moving is only worth it when separation asks for it
        return dir == null ? new double[] { 0, 0 } : new double[] { 0.5, oi.cache.maxVel };
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing) {
        return new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDistancing);
    }

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir) {
        // No sampled direction is ruled out relative to baseDir.
        return true;
    }
}
