/*
 * Treats one door of the current room as a local target for the locally quickest planner. The
 * crossing direction is fixed at construction: an exit door's own exit direction, else the queue's
 * direction for the node adjacent to the room. The naive distance is the straight vector to the
 * nearest point on the door's edges. Reachability and the local path both come from PathGen on the
 * mesh with this door node as goal, and the path gets the tail toward the global target when one
 * is given. Time estimates go to LocalTimeEstimate, and equality is by door identity and
 * direction.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.steering.OccPathDebug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;

/** A door of the agent's current room, crossed out of it. */
public class LocalDoorTarget implements ILocalTarget, Serializable {
	private static final long serialVersionUID = 1L;

	public final ANode door;
	/** Direction of crossing, out of the room. */
	public final DoorDir dir;

	public LocalDoorTarget(ANode door, ANode room) {
		this.door = door;
		DoorQueue dq = door.doorQueue;
		this.dir = door.isExitDoor() ? door.getExitDir() : dq.getDir(dq.getAdjNode(room));
	}

	private PathGen.IPathGoal goal() {
		return new PathGen.NodesGoal(Collections.singleton(door));
	}

	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room) {
		Point3d pos = agent.getPos(), best = null;
		for (WingedEdge e : door.getDoorEdges()) {
			Point3d q = Inter3D.nearestPointOnLineSeg(e.base.n1.p, e.base.n2.p, pos);
			// Keeps the point nearest the agent over all door edges; for example, edges at 2 m and
			// 3.5 m give the 2 m point.
			if (best == null || q.distanceSquared(pos) < best.distanceSquared(pos))
				best = q;
		}
		Vector3d v = new Vector3d(best);
		v.sub(pos);
		return v;
	}

	@Override
	public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter) {
		Occupant occ = agent.getOcc();
		// Same search as getLocalPath, but it only tests for success, using the body's radius for
		// clearance and no distance limit.
		return PathGen.testPath(kb.getMesh(), occ.tri, null, null, occ.loc, goal(), occ.bodyShape.getGeomRadius(), Double.MAX_VALUE, pathPlanningFilter, null).isSuccessful();
	}

	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget, Estimate.DoorToGoalValue tailInfo) {
		Occupant occ = agent.getOcc();
		PathGen.IPathGoal goal = goal();
		OccPathDebug dbgInfo = new OccPathDebug(kb, agent);
		PathGen.IPathResult result = PathGen.getPath(kb.getMesh(), occ.tri, null, null, occ.loc, goal, occ.bodyShape.getGeomRadius(), Double.MAX_VALUE, pathPlanningFilter, dbgInfo.getConsumer());
		if (!result.isSuccessful())
			return null;
		List<TriPoint> pts = result.getPoints();
		List<TriEdge> edges = new ArrayList<>(result.getEdges());
		Path head = goal.generatePath(kb, agent, pts, EdgeFilters.acceptAll(), false, null, dbgInfo.get());
		// The tail is attached only when it has at least two points; a tail of one point leaves
		// the head path alone.
		IPath path = tailInfo != null && tailInfo.points.length > 1 ? new PartialPath(head, tailInfo.points, tailInfo.dist) : head;
		return new LocallyQuickest.LQuickPath(path, edges, tailInfo);
	}

	@Override
	public double getLocalDelayEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist) {
		// tTargetChosen is the time this door became the choice, or infinity when it is not the
		// current one, so the estimator can treat the current choice differently.
		return estimator.getCrossTime(kb, agent, door, dir, localDist, Double.POSITIVE_INFINITY, tTargetChosen, Double.NaN);
	}

	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double localDist) {
		return estimator.getTravelTime(kb, agent, localDist);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof LocalDoorTarget && ((LocalDoorTarget) obj).door == door && ((LocalDoorTarget) obj).dir == dir);
	}

	@Override
	public int hashCode() {
		// The identity hash of the door matches the reference comparison used in equals.
		return System.identityHashCode(door) ^ dir.hashCode();
	}

	@Override
	public String toString() {
		return door.toString();
	}
}
