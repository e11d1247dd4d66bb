/*
 * Wraps another steering behaviour and attaches one extra operation to each Steer it produces.
 * Every method forwards to the base unchanged, so path following, door crossings and time limits
 * stay the base's. Only steer differs: it hands the base's result to applyPostOp together with the
 * stored operation.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** Steers as the base behaviour and has the operation run after the agent's move. */
public class PostOpSteeringBehavior implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    private final ISteeringBehavior d_base;
    private final BiConsumer<KB, OccAgent> d_op;

    public PostOpSteeringBehavior(ISteeringBehavior base, BiConsumer<KB, OccAgent> op) {
        d_base = base;
        d_op = op;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
        return d_base.generateSeekCurve(kb, occ);
    }

    @Override
    public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignore) {
        // The operation is attached freshly to each Steer the base returns; it takes the KB and
        // agent, the same pair every steer call has.
        return d_base.steer(kb, occ, seekCurve, ignore).applyPostOp(d_op);
    }

    @Override
    public PathFollow getPathFollow(OccAgent occ) {
        return d_base.getPathFollow(occ);
    }

    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue door) {
        d_base.doorCrossed(time, occ, door);
    }

    @Override
    public void done(KB kb, OccAgent occ, boolean isExit) {
        d_base.done(kb, occ, isExit);
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent occ) {
        return d_base.getTimeLimit(kb, occ);
    }
}
