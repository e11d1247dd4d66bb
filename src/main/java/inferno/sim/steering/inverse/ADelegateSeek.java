/*
 * Hands each step of seeking to one seek chosen anew: generateSeekCurve asks the subclass's choose
 * for it, stores it in d_current, and every other ISeekCalc method then forwards to that stored
 * seek. The stored seek is shared state for the whole step, so all later calls in a step reach the
 * seek whose curve was generated. getPathFollow, done and doorCrossed work before any seek has
 * been chosen, giving null or doing nothing; the other methods dereference d_current, so
 * generateSeekCurve must run first.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** A seek that hands everything to the seek it picks each step in {@link #choose}. */
abstract class ADelegateSeek implements ISeekCalc, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Seek picked by the latest generateSeekCurve; null until the first one, and replaced on each
     * later call.
     */
    protected ISeekCalc d_current;

    /** Picks the seek to use for this step. */
    protected abstract ISeekCalc choose(KB kb, OccAgent oa);

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
        // Choosing here, before the curve is made, is what ties the rest of this step's calls to
        // the same seek.
        d_current = choose(kb, oa);
        return d_current.generateSeekCurve(kb, oa);
    }

    @Override
    public PathFollow getPathFollow(OccAgent oa) {
        // Null before any seek is chosen, the same answer as a seek that follows no path.
        return d_current != null ? d_current.getPathFollow(oa) : null;
    }

    @Override
    public void done(KB kb, OccAgent oa, boolean isExit) {
        if (d_current != null)
            d_current.done(kb, oa, isExit);
    }

    @Override
    public Vector3d getIdleOrient(KB kb, OccAgent oa) {
        // Needs a chosen seek: d_current is read without a null check here and in the methods
        // below.
        return d_current.getIdleOrient(kb, oa);
    }

    @Override
    public void doorCrossed(double t, OccAgent oa, DoorQueue queue) {
        if (d_current != null)
            d_current.doorCrossed(t, oa, queue);
    }

    @Override
    public void init(KB kb, OccInfo oi, IParametric3D seekCurve) {
        d_current.init(kb, oi, seekCurve);
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccInfo oi) {
        return d_current.getSeparation(kb, oi);
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo oi) {
        return d_current.getSensingFOV(kb, oi);
    }

    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
        return d_current.getSeekInfo(kb, oi, seek);
    }

    @Override
    public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options) {
        return d_current.getSeekDirs(kb, oi, seekInfo, sep, options);
    }

    @Override
    public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir) {
        return d_current.getCost(kb, oi, sense, seekInfo, preferredDir, dir);
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing) {
        return d_current.getWeights(kb, oi, isSocialDistancing);
    }

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir) {
        return d_current.isDirectionAllowed(kb, oa, baseDir, dir);
    }
}
