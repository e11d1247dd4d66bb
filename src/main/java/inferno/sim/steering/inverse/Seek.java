package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.SeekPolyline;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** Seeks along the path of a path planner, optionally stopping within an arrival radius of its end. */
public class Seek extends ASeek {
    static final long serialVersionUID = 1L;
    /** How far ahead along the path the seek curve reaches (m). */
    private static final double LOOKAHEAD = 10;

    private final IPathPlanner d_planner;
    private final PathFollow d_follow;

    /**
     * @param arrivalRadius NaN to keep going (no arrival), else the distance from the end at which to stop
     * @param idleOrient orientation once arrived, or null
     */
    public Seek(KB kb, OccAgent oa, IPathPlanner planner, double arrivalRadius, Vector3d idleOrient) {
        super(kb, oa, arrivalRadius, idleOrient);
        d_planner = planner;
        d_follow = new PathFollow(kb, oa, planner);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
        d_follow.planPath(kb, oa);
        Point3d pos = oa.getPos();
        List<Point3d> pts = new ArrayList<>();
        pts.add(pos);
        d_follow.getSeekPoints(kb, pos, LOOKAHEAD, true, true, pts); // fuzzy: the curve runs on past a door into the tail
        return new SeekCurve(new SeekPolyline(pts), PathFilters.filterEdges(d_planner.getTransientEdgeFilter(kb, oa)));
    }

    @Override
    protected double getDistanceToDest(KB kb, OccAgent oa, IParametric3D seekCurve) {
        return Math.max(0, seekCurve.length() - getArrivalRadius());
    }

    @Override
    public PathFollow getPathFollow(OccAgent oa) {
        return d_follow;
    }

    @Override
    public void doorCrossed(double t, OccAgent oa, DoorQueue queue) {
        d_planner.doorCrossed(t, oa, queue);
    }

    @Override
    public void done(KB kb, OccAgent oa, boolean isExit) {
    }
}
