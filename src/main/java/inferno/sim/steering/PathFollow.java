package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

/**
 *
 * Contains utility operations to help a particular occupant follow a global
 * path.  It attempts to do this by providing the next seek point along the path
 * that should be approached.  It also helps deal with the occupant being pushed
 * off of the path and perform necessary replanning operations (via the IPathPlanner).
 *
 *
 */


public class PathFollow implements Serializable {

    static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<AStar.DebugInfo> PATH_DEBUG = new IPropertySet.Prop<>("IPathPlanner.PATH_DEBUG", null);


    /**
     * Shared status for "no path attempted yet"; getRemainingDistance reports this case as NaN.
     */
    public static final Status UNKNOWN_STATUS = new Status(null, Double.NaN, null);

    /**
     * Shared status for "planner found no path"; getRemainingDistance reports this case as
     * positive infinity.
     */
    public static final Status LOST_STATUS = new Status(null, Double.POSITIVE_INFINITY, null);

    // Default minimum time in seconds after a path is planned before it may be invalidated by a non-visible seek
    private static final double MIN_PATH_RECALC_TIME = 0.5;

    private static final boolean LAZY_SEEK = true;

    private double d_minWallDist;
    private IPath d_steerPath;

    private double d_lastPathStartTime;     // time when current path planned

    private Point3d d_prevSeekPos; // last reached seek pt

    private IPathSeek d_seek;
    private boolean d_lost;
    private int d_nextSeekIx;
    private IPathSeek d_nextSeek;

    private double d_dtModified = 0;

    private IPathPlanner d_planner;

    private final double d_minPathRecalcTime;

    public PathFollow(KB kb, OccAgent oa, IPathPlanner planner)
    {
        this(kb, oa, planner, MIN_PATH_RECALC_TIME);
    }

    public PathFollow(KB kb, OccAgent oa, IPathPlanner planner, double minPathRecalcTime)
    {
        d_planner = planner;
        d_minPathRecalcTime = minPathRecalcTime;

        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;
        d_lost = false;
        // Starts very far in the past, so the recalc-time window in getPathStatus has already
        // elapsed.
        d_lastPathStartTime = -Double.MAX_VALUE;
    }

    public String getName() { return "path_following"; }

    public IPathPlanner getPathPlanner() { return d_planner; }

    private void startSteering(KB kb, OccAgent agent, IPath path, double minWallDist)
    {
        d_lastPathStartTime = kb.getCurrentSimTime();
        d_steerPath = path;
        d_minWallDist = minWallDist;

        // Cleared before setSeek so d_prevSeekPos is taken from the new path's first point, not
        // the old path's seek.
        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;
        // Read lazily through the lambda, so the debug value follows later replans without being
        // set again.
        kb.getDbgProps(agent).setFromFunc(PATH_DEBUG, () -> d_steerPath != null ? d_steerPath.getDebugInfo() : null);

        if (d_steerPath != null)
        {
            // The first seek is the first point that prunePoints keeps after index 0; updateSeek
            // may then advance it straight away.
            int seekIx = PathGen.prunePoints(d_steerPath, 0, true);
            setSeek(kb, d_steerPath.pointAt(0).getSeekPt(), seekIx, null);
            updateSeek(kb, agent);
            assert d_seek != null;
        }
    }

    public IPath getPath() { return d_steerPath; }

    public Status getStatus(KB kb, OccAgent agent)
    {
        double distRemain = getRemainingDistance(agent, true);
        if (Double.isNaN(distRemain)) // means we've not tried pathing yet
            return UNKNOWN_STATUS;
        if (Double.isInfinite(distRemain)) // means we tried path but it was blocked
            return LOST_STATUS;
        return new Status(d_steerPath, distRemain, d_planner.getStatus(kb, agent));
    }

    public double getRemainingKnownDistance(OccAgent agent)
    {
        return getRemainingDistance(agent, false);
    }

    public double getRemainingDistance(OccAgent agent, boolean fuzzy)
    {
        return getRemainingDistance(agent, fuzzy, Double.POSITIVE_INFINITY);
    }

    public boolean isCloseToDestination(OccAgent agent, final double distTol)
    {
        // Passing distTol as quitDist lets the walk stop early, because any result above it fails
        // the test anyway. NaN or infinity means no path, which is never close.
        final double dist = getRemainingDistance(agent, true, distTol);
        if (!Double.isFinite(dist))
            return false;
        return dist <= distTol;
    }

    /*
     This method computes the remaining distance along path to the destination.
     If quitDist is exceeded, an arbitrary distance greater than quitDist is returned.

     @param fuzzy if true, the path's fuzzy length is added to the distance
     */
    private double getRemainingDistance(OccAgent agent, boolean fuzzy, final double quitDist)
    {
        if (d_seek == null)
            return d_lost ? Double.POSITIVE_INFINITY : Double.NaN; // means we discovered path was blocked vs. haven't figured that out

        TriPoint currSeek = d_seek.getSeekPt();
        double dist = agent.getPos().distance(currSeek.p); //current seek to curpos

        // Early exit: the value only has to exceed quitDist, not be the true length.
        if (dist > quitDist)
            return dist;

        if (fuzzy || d_seek != d_nextSeek) //since we keep nextSeek as seek if its LoS
        {
            // Counts only known points; the fuzzy tail is added as one lump by fuzzyLength below.
            int numPoints = d_steerPath.getNumPoints(false);
            // Measures straight legs from the seek to the next seek, then point to point. Example:
            // 3 m to the seek, 4 m to the next seek and 5 m to the end gives 12, plus the fuzzy
            // length.
            for (int m = d_nextSeekIx; m < numPoints; m++)
            {
                TriPoint nextSeek = d_steerPath.pointAt(m).getSeekPt();
                dist += currSeek.p.distance(nextSeek.p);
                currSeek = nextSeek;
                if (dist > quitDist)
                    return dist;
            }

            if (fuzzy)
                dist += d_steerPath.fuzzyLength();
        }

        return dist;
    }


    /*
     This method computes the seek points along the remaining path to the destination and adds these points into @seeks.
     If ndist is exceeded, no more points are added after that point; note that the last point added may be ndist away or over.

     @param startPos start position used when computing the distance to the first seek point
     @param ndist The max. net distance that the points need to cover
     @param fuzzy if true, also continue along the fuzzy part of the path
     @param seeks Collection to add points to
     */
    public void getSeekPoints(KB kb, Point3d startPos, double ndist, boolean pruneColinearPoints, boolean fuzzy, List<Point3d> seeks)
    {
        if (d_seek == null)
            return;

        double distAccum = 0;

        Point3d p1 = startPos;
        Point3d p2 = d_seek.getSeekPt().p;
        seeks.add(p2);
        distAccum += p1.distance(p2);  //d_seek to pdest
        // The point that crosses ndist is added before returning, so the last point may lie beyond
        // ndist.
        if (theUtil.gt(distAccum, ndist, 1e-6))
            return;
        p1 = p2;

        if (d_nextSeek != d_seek)  //since we keep nextSeek as seek if its LoS            
        {
            p2 = d_nextSeek.getSeekPt().p;
            seeks.add(p2);
            distAccum += p1.distance(p2);
            if (theUtil.gt(distAccum, ndist,1e-6))
                return;
            p1 = p2;
        } else
        {
            if (!fuzzy)
                return;
        }

        // Includes the fuzzy points only when fuzzy is set.
        int numPoints = d_steerPath.getNumPoints(fuzzy);
        int ix = d_nextSeekIx;
        while (ix < numPoints) //note we start at d_nextSeek
        {

            int nextIx = pruneColinearPoints ? PathGen.prunePoints(d_steerPath, ix, true) : ix + 1;

            // Stops when prunePoints makes no progress, returns -1 or runs off the end, so the
            // loop cannot spin forever.
            if (nextIx == ix || nextIx == -1 || nextIx >= numPoints)
                break;

            IPathSeek nextSeek = d_steerPath.pointAt(nextIx);

            p2 = nextSeek.getSeekPt().p;
            seeks.add(p2);
            distAccum += p1.distance(p2);
            if (theUtil.gt(distAccum, ndist,1e-6))
                break;
            p1 = p2;

            ix = nextIx;
        }
    }


    /**
     * Offers the seek, then the next seek, then every later index without pruning. The first
     * non-null result wins, and the result is empty when none is found. Indices between the seek
     * and the next seek are not visited.
     */
    public <T> Optional<T> processRemainingSeeks(KB kb, boolean fuzzy, Function<IPathSeek, T> consumer)
    {
        if (d_seek == null)
            return Optional.empty();

        T result = consumer.apply(d_seek);
        if (result != null)
            return Optional.of(result);

        if (d_nextSeek != d_seek)
        {
            result = consumer.apply(d_nextSeek);
            if (result != null)
            {
                return Optional.of(result);
            }
        }
        else
        {
            if (!fuzzy)
                return Optional.empty();
        }


        int numPoints = d_steerPath.getNumPoints(fuzzy);
        int ix = d_nextSeekIx + 1;
        while (ix < numPoints) //note we start after d_nextSeek
        {
            IPathSeek nextSeek = d_steerPath.pointAt(ix);
            result = consumer.apply(nextSeek);
            if (result != null)
                break;

            ++ix;
        }

        return Optional.ofNullable(result);
    }


    public IPathSeek getSeek()
    {
        return d_seek;
    }

    public IPathSeek getNextSeek()
    {
        return d_nextSeek;
    }

    public TriPoint getSeekPt()
    {
        return d_seek != null ? d_seek.getSeekPt() : null;
    }

    public TriPoint getNextSeekPt()
    {
        // Requires a path: d_nextSeek stays null until setSeek runs.
        return d_nextSeek.getSeekPt();
    }

    /**
     * This should be called before any steering is performed.  If it will be a long time between a call is made to
     * steer on the occupant, the steering will be unable to actually generate a path until another call to this
     * method is made.
     * @param oa
     * @throws LostException If a path cannot be
     * found, this exception will be thrown.  Owner needs to deal with this.
     */
    public void planPath(KB kb, OccAgent oa) throws LostException
    {
        // d_dtModified holds the sim time of the last refresh. Using <= means a change made at
        // that same time still triggers a refresh.
        if (d_dtModified <= kb.getMesh().dtModified() || d_dtModified <= oa.dtModified())
        {
            d_dtModified = kb.getCurrentSimTime();
            updateSeek(kb, oa);
        }

        PathStatus ps = getPathStatus(kb, oa);
        if (ps != PathStatus.VALID)
        {
            // INVALID forces a new path and NEEDS_VALIDATION does not. Steering restarts only when
            // the planner returns a different object.
            IPath mtPath = d_planner.getPath(kb, oa, ps == PathStatus.INVALID);
            if (mtPath != d_steerPath)
                startSteering(kb, oa, mtPath, oa.getGeometryRadius());
            // A null path leaves d_seek null, so with d_lost set, getStatus reports LOST_STATUS.
            d_lost = mtPath == null;
            if (mtPath == null)
                throw new LostException();

        }
    }
    
    /**
     * Updates the state so the movement aims towards the best next seek point
     * based on geometry and LOS, and publishes the seek points as debug values.
     * @param kb 
     * @param agent
     */
    
    private void updateSeek(KB kb, OccAgent agent)
    {
        if (d_steerPath == null)
            return;

        // make a guess about where we're steering to.
        // ultimately, errors here are not important. its a combination
        // of other goals plus the relatively robust pathing/seek code
        // that should allow us to eventually get to our destination
         
        boolean moveToNext = testNextSeek(kb, agent);
        // Passing d_nextSeek makes it the current seek, picks a new next seek after it and keeps
        // the old seek point as d_prevSeekPos.
        if (moveToNext)
            setSeek(kb, agent.getLoc(), d_nextSeekIx, d_nextSeek);
        
        
        if (!kb.getProps().isNull())
        {
            // Both values are written under the occupant's lock so they are published together;
            // hidden seeks are published as null.
            synchronized (agent.getOcc())
            {
                Point3d seekPt = d_seek.isVisible() ? d_seek.getSeekPt().p : null;
                kb.getProps().setDbg(agent.getOcc(), "pt_seek", seekPt);

                Point3d nextSeekPt = d_nextSeek.isVisible() ? d_nextSeek.getSeekPt().p : null;
                kb.getProps().setDbg(agent.getOcc(), "pt_nextseek", nextSeekPt);
            }
        }
    }
    
    //Returns true if success normalize (input changes!) else false
    private static boolean normalizeSafe(Vector3d v)
    {
        return Util.safeNormalize(v, 1e-9) > 0;
    }

    /**
     * Decides whether testPt has passed the current seek point. The test plane contains the
     * vertical and the next edge through the seek point, with its normal turned along the incoming
     * edge. The current seek point is refreshed first, and its visibility is refreshed only when
     * it is kept.
     */
    public boolean testNextSeek(KB kb, TriPoint testPt, IPathSeek currSeek, IPathSeek nextSeek)
    {
        final Mesh mesh = kb.getMesh();

        currSeek.updateSeekPt(testPt, d_minWallDist, mesh);
        if (nextSeek != currSeek)
        {
            // ... there are at least two edges in path...
            Point3d pPrev = d_prevSeekPos;
            Point3d pCurr = currSeek.getSeekPt().p;
            Point3d pNext = nextSeek.getSeekPt().p;

            Vector3d vNext = Util3D.vector(pCurr, pNext); // general direction we want to go
            if (!normalizeSafe(vNext)) {
                // edge length 0, just take the next edge
                return true;
            }

            boolean moveToNext = false;
            Vector3d vCurr = Util3D.vector(pPrev, pCurr);
            // A zero-length incoming edge gives no direction to test with, so the seek advances.
            if (!normalizeSafe(vCurr)) {
                // last edge length 0? this fails
                moveToNext = true;
            }
            else
            {
                Vector3d pnorm = Util3D.cross(vNext, GeomConstants.VEC3D_ZPOS);
                double dot = vCurr.dot(pnorm);
                // The incoming edge is parallel to the next edge, so the plane cannot separate
                // before from after.
                if (theUtil.eq0(dot, 1e-6))
                    moveToNext = true; // we went from being equal to greater than... we missed the point?
                else
                {
                    if (dot < 0)
                        pnorm.negate();

                    Plane3d iPlane = new Plane3d(pnorm, pCurr);
                    double side = iPlane.dot(testPt.p);
                    // Points up to 1e-6 short of the plane still count as crossed.
                    moveToNext = theUtil.ge0(side, 1e-6);
                }
            }

            if (moveToNext) //switch seek to next point             
            {
                return true;
            }
        }

        // Staying on the current seek point, so refresh its visibility
        currSeek.updateVisibility(testPt, 0.0, mesh);
        return false;
    }    
    
    //Helper
    private boolean testNextSeek(KB kb, OccAgent agent)
    {
        return testNextSeek(kb, agent.getLoc(), d_seek, d_nextSeek);
    }

    /**
     * On the last known point the next seek is the seek itself; otherwise it is the point
     * prunePoints keeps after seekIx. Both refreshes use zero wall distance.
     */
    private void setSeek(KB kb, TriPoint agentPos, int seekIx, IPathSeek preSetSeek)
    {
        //getOptimal path nodes, might not start from curpos here
        //this method sets the _nextSeek based on d_seek when curpos is beyond _nextSeek

        IPathSeek seek = preSetSeek != null ? preSetSeek : getSeekForIx(seekIx);

        int nextSeekIx;
        IPathSeek nextSeek;
        int numSteerPts = d_steerPath.getNumPoints(false);
        if (seekIx == (numSteerPts - 1))
        {
            nextSeekIx = seekIx;
            nextSeek = seek;
        } else
        {
            nextSeekIx = PathGen.prunePoints(d_steerPath, seekIx, true);
            nextSeek = getSeekForIx(nextSeekIx);            
        }

        // Must be read before d_seek is overwritten; with no previous seek, the given position is
        // used instead.
        d_prevSeekPos = d_seek != null ? d_seek.getSeekPt().p : agentPos.p;
        d_seek = seek;
        
        assert d_seek != null;
        d_nextSeekIx = nextSeekIx;
        d_nextSeek = nextSeek;
        d_seek.updateSeekPt(agentPos, 0, kb.getMesh());
        d_seek.updateVisibility(agentPos, 0, kb.getMesh());
    }

    private IPathSeek getSeekForIx(int ix)
    {
        return d_steerPath.pointAt(ix);
    }

    private enum PathStatus
    {
        INVALID,
        NEEDS_VALIDATION,
        VALID
    };

    private PathStatus getPathStatus(KB kb, OccAgent oa)
    {
        final double simTime = kb.getCurrentSimTime();

        // if the first seek is visible, we may have gotten ahead of the node we're aiming at
        // side note, we would prefer to generate a path based on visibility but we need to figure out all
        // the edge effects of calling steer() and then getSeek...
        // *** May want to anticipate when we should get the next seek.

        // the path is invalid if there is none, or if the recalc time has passed and the seek is not visible
        boolean pathInvalid = d_steerPath == null ||
                simTime - d_lastPathStartTime >= d_minPathRecalcTime && !d_seek.isVisible();
        // The planner decides whether a replan is needed at all; pathInvalid only picks how strong
        // it is.
        if (d_planner.update(kb, oa, pathInvalid))
            return pathInvalid ? PathStatus.INVALID : PathStatus.NEEDS_VALIDATION;

        return PathStatus.VALID;
    }

    // Compute the sq distance between the current line tracking which connects d_seek with lastPt
    // and the occupant's current position.
    private double getPathDeviationSq(Point3d startPt, TriPoint curpos)
    {
        // Note for tri-points on an edge, the point could have a basis in that edge or the other, and cannot be reliably compared geometrically
        // so we need to project points onto curpos's tri and compute distance that way first.
        // Be sure to do this before getting minimium distance which also uses this tricky method.
        final Point3d projSeekCurr = curpos.tri.plane.project(d_seek.getSeekPt().p);
        final Point3d projSeekLast = curpos.tri.plane.project(startPt);
        // When both ends project to the same point the segment is degenerate, so the distance is
        // taken to startPt.
        Point3d ptAtNear = projSeekLast.epsilonEquals(projSeekCurr, 1e-6) ?
                                    startPt : //if lastPt == pt_seek then forget about finding Near point, its degenerate
                                    Inter.nearPointOnLineSeg(curpos.p, projSeekLast, projSeekCurr);
        return curpos.p.distanceSquared(ptAtNear);
    }

    /**
     * Immutable snapshot returned by getStatus; the shared constants hold NaN or infinity and have
     * no path.
     */
    public static class Status implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final IPath path;
        public final double remainingDist;
        public final IPathPlanner.IStatus plannerStatus;

        public Status(IPath path, double remainingDist, IPathPlanner.IStatus plannerStatus)
        {
            this.path = path;
            this.remainingDist = remainingDist;
            this.plannerStatus = plannerStatus;
        }
    }

}
