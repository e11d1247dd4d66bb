/*
 * Wraps one point from an ITpSource as both a global and a local steering target. update() polls
 * the source and returns bit flags: 1 when the point's node differs from the last call, 2 when the
 * point has moved beyond the distance tolerance, checked at most once per timeTol seconds. The
 * point is offered as a local target only inside the room that holds it, and paths to it are
 * planned with PathGen using the occupant's body radius. Its time cost is travel time alone, taken
 * from the LocalTimeEstimate, with no delay term.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.OccPathDebug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Implementation of a point as a goal target.
 */
public class PointTarget implements ILocalTarget, IGlobalTarget, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Can be overridden by a system property; otherwise a move check runs at most every 5 seconds
	 * of simulation time.
	 */
	public static final double DEFAULT_MOVED_INTERVAL = theUtil.getSystemDouble("PointGoal.DEFAULT_MOVED_INTERVAL", 5.0);
	public static final double DEFAULT_MOVED_TOL = theUtil.getSystemDouble("PointGoal.DEFAULT_MOVED_TOL", 1.0);
	
	public final ITpSource targetPoint;
	/**
	 * Kept squared so pointsEqual can compare against distanceSquared directly; a tolerance of 1.0
	 * gives 1.0, and 2.0 gives 4.0.
	 */
	public final double distTolSq;
	public final double timeTol;
	
	private ANode d_prevNode;
	private Point3d d_prevPt;
	/**
	 * Starting at -Double.MAX_VALUE makes the first update() pass the interval test whatever the
	 * current time is.
	 */
	private double d_prevUpdateTime = -Double.MAX_VALUE;
	
	public PointTarget(ITpSource target) {
		this(target, DEFAULT_MOVED_TOL, DEFAULT_MOVED_INTERVAL);
	}
	
	public PointTarget(ITpSource target, double distTol, double timeTol) {
		this.targetPoint = target;
		this.distTolSq = distTol*distTol;
		this.timeTol = timeTol;
	}

	@Override
	public PointTarget clone() {
		try {
			return (PointTarget)super.clone();
		}
		catch (CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Hashes only targetPoint, matching equals, so two targets on the same source are
		// interchangeable whatever their tolerances or cached state.
		return 0x3FF33EFE ^ targetPoint.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj == this) ||
			   (obj instanceof PointTarget) &&
			   ((PointTarget)obj).targetPoint.equals(targetPoint);
	}

	@Override
	public boolean isStatic(KB kb) {
		return targetPoint.isStatic();
	}
	
	/**
	 * A null point equals only another null, so the point appearing or disappearing always counts
	 * as a move.
	 */
	private static boolean pointsEqual(Point3d p1, Point3d p2, double distTolSq) {
		if (p1 == null) {
			return (p2 == null);
		}
		else if (p2 == null) {
			return false;
		}
		else {
			return p1.distanceSquared(p2) <= distTolSq;
		}
	}

	@Override
	public int update(KB kb, OccAgent agent) {
		TriPoint currLoc = targetPoint.getTriPoint();
        int changes = 0;
        
        // Throttles only the move check; with timeTol 5 and a last check at 10, calls at 14 skip
        // it and a call at 15 runs it, while the node check below runs on every call.
        if (kb.getCurrentSimTime() - d_prevUpdateTime >= this.timeTol) {
        	Point3d currPt = (currLoc != null) ? currLoc.p : null;
        	// d_prevPt is replaced only after a reported move, so slow drift adds up: with a 1 m
        	// tolerance and 0.6 m of drift per check, the second check sees 1.2 m and sets bit 2.
        	if (!pointsEqual(this.d_prevPt, currPt, this.distTolSq)) {
        		changes |= 2; // target point moved
        		this.d_prevPt = currPt;
        	}
        	this.d_prevUpdateTime = kb.getCurrentSimTime();
        }
        
        ANode currNode = (currLoc != null) ? currLoc.tri.node : null;
        // Nodes are compared by reference, so a change to or from null also sets bit 1.
        if (this.d_prevNode != currNode) {
        	changes |= 1; // target node changed
        }
        this.d_prevNode = currNode;
        return changes;
	}
	
	@Override
	public void invalidate() {}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom) {
		TriPoint loc = targetPoint.getTriPoint();
		assert loc.tri != null : "Agent " + agent.getOcc().name + ": null tri";
		
		// Returns this target alone when the point lies in currentRoom, otherwise an empty
		// collection.
		return (loc.tri.node == currentRoom) ? Collections.singleton(this) : Collections.<ILocalTarget>emptyList();
	}
	
	@Override
	public boolean isLocalTarget(ILocalTarget target) {
		return this.equals(target);
	}

	@Override public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room) {
		TriPoint tpGoal = targetPoint.getTriPoint();
		return Util3D.vector(agent.getPos(), tpGoal.p);
	}
	
	@Override
	public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter) {
		Mesh mesh = kb.getMesh();
		Occupant occ = agent.getOcc();
		TriPoint tpGoal = this.targetPoint.getTriPoint();
		PathGen.IPathGoal pathGoal = new PathGen.PointGoal(tpGoal);
		double r = occ.bodyShape.getGeomRadius();
		
		// Only reports whether a path exists; the Double.MAX_VALUE bound places no limit on its
		// length.
		PathGen.IPathResult result = PathGen.testPath(mesh, occ.tri, null, null, occ.loc, pathGoal, r, Double.MAX_VALUE, pathPlanningFilter, null);
		return result.isSuccessful();
	}
	
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo) {
		Mesh mesh = kb.getMesh();
		Occupant occ = agent.getOcc();
		TriPoint tpGoal = this.targetPoint.getTriPoint();
		PathGen.IPathGoal pathGoal = new PathGen.PointGoal(tpGoal);
		double r = occ.bodyShape.getGeomRadius();
		OccPathDebug dbgInfo = new OccPathDebug(kb, agent);
		
		PathGen.IPathResult result = PathGen.getPath(mesh, occ.tri, null, null, occ.loc, pathGoal, r, Double.MAX_VALUE, pathPlanningFilter, dbgInfo.getConsumer());
		// A null result tells the caller this target has no usable local path.
		if (!result.isSuccessful()) {
			return null;
		}
		
		List<TriPoint> pts = result.getPoints();
		List<TriEdge> edges = new ArrayList<TriEdge>(result.getEdges());
		Path path = pathGoal.generatePath(kb, agent, pts, EdgeFilters.acceptAll(), false, null, dbgInfo.get());
		
		return new LocallyQuickest.LQuickPath(path, edges, null);
	}
	
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom) {
		// Restricts the door-to-point estimate to triangles in the target's own node, then applies
		// the danger filter.
		Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.accept(this.targetPoint.getTriPoint().tri.node), false);
		return kb.getPathEstimates().doorToPointDistance(kb.getMesh(), localDoor.door, this.targetPoint, currentRoom, agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL));
	}
	
	@Override
	public double getLocalDelayEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist) {
		// A point has no door queue or closure to wait for, so its cost is the travel time alone.
		return 0.0;
	}

	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double localDist) {
		return estimator.getTravelTime(kb, agent, localDist);
	}
	
	@Override
	public String toString() {
		return targetPoint.toString();
	}
}
