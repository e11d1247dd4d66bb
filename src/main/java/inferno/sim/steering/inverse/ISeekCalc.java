package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** The seek part of inverse steering: where to go and how each sampled direction serves that. */
public interface ISeekCalc {
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

    /** The path follower, or null if this seek does not follow a path. */
    public PathFollow getPathFollow(OccAgent oa);

    public void done(KB kb, OccAgent oa, boolean isExit);

    public Vector3d getIdleOrient(KB kb, OccAgent oa);

    public void doorCrossed(double t, OccAgent oa, DoorQueue queue);

    /** Called once per steer with the current seek curve. */
    public void init(KB kb, OccInfo oi, IParametric3D seekCurve);

    public IdleSeparation getSeparation(KB kb, OccInfo oi);

    public double getSensingFOV(KB kb, OccInfo oi);

    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek);

    /**
     * Candidate directions; a null entry stands for standing still.
     * @param options 1: no 360 travel, 2: standing not allowed, 4: social distancing
     */
    public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options);

    /** {cost in [0,1], max speed} of moving in dir (null: standing). */
    public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir);

    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing);

    public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir);
}
