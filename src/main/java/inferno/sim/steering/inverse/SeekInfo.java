package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** What the agent is seeking in this steer. */
public class SeekInfo {
    public final SeekCurve seek;
    public final IParametric3D seekCurve;
    /** Normalized seek direction, or null when no direction is preferred. */
    public final Vector3d seekDir;
    public final boolean seeking;
    public final Predicate<PathChange> transientPathFilter;

    public SeekInfo(SeekCurve seek, Vector3d seekDir, boolean seeking) {
        this.seek = seek;
        this.seekCurve = seek.curve;
        this.seekDir = seekDir;
        this.seeking = seeking;
        this.transientPathFilter = seek.pathFilter;
    }
}
