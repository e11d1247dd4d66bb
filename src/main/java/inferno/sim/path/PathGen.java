package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/** Path generation through the navigation mesh: goals, results and the entry points used by planners. */
public class PathGen {

    /** A path search algorithm. */
    public interface IPathGen {
        public IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo);
    }

    public interface IPathResult {
        public boolean isSuccessful();
        public double getLength();
        public double getCost();
        public List<TriPoint> getPoints();
        public int getFailureCodes();

        /** The edges crossed by the path, in order. */
        public default Collection<TriEdge> getEdges() {
            List<TriEdge> edges = new ArrayList<>();
            WingedEdge prev = null;
            for (TriPoint tp : getPoints()) {
                WingedEdge e = tp.getEdge();
                if (e != null && e != prev && !e.isBoundary())
                    edges.add(new TriEdge(tp.tri, e));
                prev = e;
            }
            return edges;
        }
    }

    public static class PathFailure implements IPathResult, Serializable {
        private static final long serialVersionUID = 1L;
        /** 1: boundary hit, 2: edge too narrow, 4: filtered, 8: no start or aborted */
        private final int d_codes;

        public PathFailure(int codes) {
            d_codes = codes;
        }

        @Override public boolean isSuccessful() { return false; }
        @Override public double getLength() { return Double.POSITIVE_INFINITY; }
        @Override public double getCost() { return Double.POSITIVE_INFINITY; }
        @Override public List<TriPoint> getPoints() { return new ArrayList<>(); }
        @Override public int getFailureCodes() { return d_codes; }
    }

    /** A successful path given as its points. */
    public static class PathSuccess implements IPathResult, Serializable {
        private static final long serialVersionUID = 1L;
        private final List<TriPoint> d_points;
        public final GoalDest goalReached;

        public PathSuccess(List<TriPoint> points, GoalDest goalReached) {
            d_points = points;
            this.goalReached = goalReached;
        }

        @Override public boolean isSuccessful() { return true; }
        @Override public double getLength() { return getPathLength(d_points); }
        @Override public List<TriPoint> getPoints() { return d_points; }
        @Override public int getFailureCodes() { return 0; }

        @Override
        public double getCost() {
            double cost = 0;
            for (int i = 1; i < d_points.size(); i++)
                cost += PathGen.getCost(d_points.get(i - 1).tri, d_points.get(i - 1).p.distance(d_points.get(i).p));
            return cost;
        }
    }

    /** The part of a goal that a path reached: a point or an edge. */
    public static class GoalDest implements Serializable {
        private static final long serialVersionUID = 1L;
        public final TriPoint point;
        public final WingedEdge edge;

        public GoalDest(TriPoint point, WingedEdge edge) {
            this.point = point;
            this.edge = edge;
        }
    }

    /** A triangle reachable from another one by crossing an edge use. */
    public static class SearchConnection implements Serializable {
        private static final long serialVersionUID = 1L;
        public final WingedEdgeUse eu;
        public final Tri tri;

        public SearchConnection(WingedEdgeUse eu, Tri tri) {
            this.eu = eu;
            this.tri = tri;
        }
    }

    /** Destination of a path search. */
    public interface IPathGoal extends Serializable {
        /** Lower bound of the distance from p to the goal (infinite if the goal cannot be walked to). */
        public double getMinDistance(SplitEdge[] sedges, Point3d p);

        /** Distance from p to the given part of the goal. */
        public default double getDistance(SplitEdge[] sedges, GoalDest dest, Point3d p) {
            TriPoint tp = project(dest, sedges, p);
            return tp == null ? Double.POSITIVE_INFINITY : tp.p.distance(p);
        }

        /** The goal part nearest p and the point of it nearest p, or null. */
        public Pair<GoalDest, TriPoint> project(SplitEdge[] sedges, Point3d p);

        /** The point of the given goal part nearest p, or null. */
        public TriPoint project(GoalDest dest, SplitEdge[] sedges, Point3d p);

        /** Null if the change does not reach the goal, else the goal part reached and the distance left to it. */
        public Pair<GoalDest, Double> testReached(PathChange pc, Point3d p);

        /** Turns the points of a found path into seek points. */
        public default Path generatePath(KB kb, OccAgent agent, List<TriPoint> points, Predicate<WingedEdge> edgeFilter, boolean fuzzyFirst, Predicate<ANode> virtualDoors, AStar.DebugInfo dbgInfo) {
            ArrayList<IPathSeek> seeks = new ArrayList<>();
            int last = points.size() - 1;
            // a fuzzy first point is only approximate: the walker starts from where it is
            for (int i = fuzzyFirst && last > 0 ? 1 : 0; i <= last; i++) {
                TriPoint tp = points.get(i);
                WingedEdge e = tp.getEdge();
                if (i == last && e != null && e.isExit())
                    seeks.add(new ExitSeek(kb.getMesh(), e.getDoorNode(), tp, agent.getGeometryRadius(), edgeFilter));
                else
                    seeks.add(new WaypointSeek(tp, edgeFilter, virtualDoors != null && e != null && e.isDoor() && virtualDoors.test(e.getDoorNode())));
            }
            if (seeks.size() < 2)
                seeks.add(0, new WaypointSeek(agent.getLoc(), edgeFilter));
            return new Path(seeks, dbgInfo);
        }
    }

    /** Goal of reaching a (possibly moving) point. */
    public static class PointGoal implements IPathGoal {
        private static final long serialVersionUID = 1L;
        public final ITpSource target;

        public PointGoal(ITpSource target) {
            this.target = target;
        }

        private GoalDest dest() {
            return new GoalDest(target.getTriPoint(), null);
        }

        @Override
        public double getMinDistance(SplitEdge[] sedges, Point3d p) {
            return target.getTriPoint().p.distance(p);
        }

        @Override
        public Pair<GoalDest, TriPoint> project(SplitEdge[] sedges, Point3d p) {
            GoalDest d = dest();
            return new Pair<>(d, d.point);
        }

        @Override
        public TriPoint project(GoalDest dest, SplitEdge[] sedges, Point3d p) {
            return dest.point;
        }

        @Override
        public Pair<GoalDest, Double> testReached(PathChange pc, Point3d p) {
            TriPoint tp = target.getTriPoint();
            if (pc.tri == null || pc.tri != tp.tri)
                return null;
            return new Pair<>(new GoalDest(tp, null), tp.p.distance(p));
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof PointGoal && ((PointGoal) obj).target.isEqual(target));
        }

        @Override
        public int hashCode() {
            return target.isStatic() ? target.getTriPoint().hashCode() : System.identityHashCode(target);
        }
    }

    /** Goal of reaching an edge. */
    public static class EdgeGoal implements IPathGoal {
        private static final long serialVersionUID = 1L;
        public final WingedEdge edge;

        public EdgeGoal(WingedEdge edge) {
            this.edge = edge;
        }

        @Override
        public double getMinDistance(SplitEdge[] sedges, Point3d p) {
            Point3d q = nearestOnEdge(edge, sedges, p);
            return q == null ? Double.POSITIVE_INFINITY : q.distance(p);
        }

        @Override
        public Pair<GoalDest, TriPoint> project(SplitEdge[] sedges, Point3d p) {
            GoalDest d = new GoalDest(null, edge);
            TriPoint tp = project(d, sedges, p);
            return tp == null ? null : new Pair<>(d, tp);
        }

        @Override
        public TriPoint project(GoalDest dest, SplitEdge[] sedges, Point3d p) {
            Point3d q = nearestOnEdge(dest.edge, sedges, p);
            return q == null ? null : new TriPoint(dest.edge.t1 != null ? dest.edge.t1 : dest.edge.t2, q, dest.edge);
        }

        @Override
        public Pair<GoalDest, Double> testReached(PathChange pc, Point3d p) {
            return pc.edge == edge ? new Pair<>(new GoalDest(null, edge), 0.0) : null;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof EdgeGoal && ((EdgeGoal) obj).edge == edge);
        }

        @Override
        public int hashCode() {
            return 0x2e91 ^ edge.id;
        }
    }

    /**
     * Goal of entering any of the nodes: a room is reached on entering one of its tris, a door node on
     * crossing (or landing on) one of its edges.
     */
    public static class NodesGoal implements IPathGoal {
        private static final long serialVersionUID = 1L;
        public final Set<ANode> nodes;
        private transient List<WingedEdge> d_entries;

        public NodesGoal(Collection<ANode> nodes) {
            this.nodes = new HashSet<>(nodes);
        }

        /** The edges through which the nodes are entered. */
        private List<WingedEdge> getEntries() {
            if (d_entries == null) {
                List<WingedEdge> entries = new ArrayList<>();
                for (ANode n : nodes) {
                    if (n.isDoor())
                        entries.addAll(n.getDoorEdges());
                    else {
                        for (ANode door : n.getDoors())
                            entries.addAll(door.getDoorEdges());
                    }
                }
                d_entries = entries;
            }
            return d_entries;
        }

        @Override
        public double getMinDistance(SplitEdge[] sedges, Point3d p) {
            double min = Double.POSITIVE_INFINITY;
            for (WingedEdge e : getEntries()) {
                Point3d q = nearestOnEdge(e, sedges, p);
                if (q != null)
                    min = Math.min(min, q.distance(p));
            }
            return Double.isInfinite(min) ? 0 : min; // no walkable entry: no estimate
        }

        @Override
        public Pair<GoalDest, TriPoint> project(SplitEdge[] sedges, Point3d p) {
            WingedEdge best = null;
            Point3d bestPt = null;
            for (WingedEdge e : getEntries()) {
                Point3d q = nearestOnEdge(e, sedges, p);
                if (q != null && (bestPt == null || q.distanceSquared(p) < bestPt.distanceSquared(p))) {
                    best = e;
                    bestPt = q;
                }
            }
            if (best == null)
                return null;
            return new Pair<>(new GoalDest(null, best), new TriPoint(entryTri(best), bestPt, best));
        }

        /** The tri of the edge inside the goal (either tri for a door node). */
        private Tri entryTri(WingedEdge e) {
            if (e.t1 != null && nodes.contains(e.t1.node))
                return e.t1;
            if (e.t2 != null && nodes.contains(e.t2.node))
                return e.t2;
            return e.t1 != null ? e.t1 : e.t2;
        }

        @Override
        public TriPoint project(GoalDest dest, SplitEdge[] sedges, Point3d p) {
            if (dest.point != null)
                return dest.point;
            Point3d q = nearestOnEdge(dest.edge, sedges, p);
            return q == null ? null : new TriPoint(entryTri(dest.edge), q, dest.edge);
        }

        @Override
        public Pair<GoalDest, Double> testReached(PathChange pc, Point3d p) {
            if (pc.edge != null && pc.edge.isDoor() && nodes.contains(pc.edge.getDoorNode()))
                return new Pair<>(new GoalDest(null, pc.edge), 0.0);
            if (pc.tri != null && nodes.contains(pc.tri.node))
                return new Pair<>(pc.edge == null ? new GoalDest(new TriPoint(pc.tri, p), null) : new GoalDest(null, pc.edge), 0.0);
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof NodesGoal && ((NodesGoal) obj).nodes.equals(nodes));
        }

        @Override
        public int hashCode() {
            return 0x6f0a1 ^ nodes.hashCode();
        }
    }

    /** The walkable point of the edge nearest p, or null if no part of it is walkable. */
    public static Point3d nearestOnEdge(WingedEdge edge, SplitEdge[] sedges, Point3d p) {
        double t = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
        SplitEdge sedge = sedges[edge.id];
        if (sedge == null)
            return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
        t = sedge.findClosest(t);
        return Double.isNaN(t) ? null : sedge.get(t);
    }

    /** Cost of walking dist over the tri: the distance scaled by the tri's speed modifier. */
    public static double getCost(Tri tri, double dist) {
        return tri == null || tri.terrain == null ? dist : dist * tri.getSpeedModifier().getDistanceFactorHACK();
    }

    public static double getPathLength(List<TriPoint> points) {
        double len = 0;
        for (int i = 1; i < points.size(); i++)
            len += points.get(i - 1).p.distance(points.get(i).p);
        return len;
    }

    /**
     * Index of the next point after ix that must be sought: points lying on the straight line
     * between their neighbours (and not at a door) are skipped. -1 if ix is the last point.
     */
    public static int prunePoints(IPath path, int ix, boolean fuzzy) {
        int n = path.getNumPoints(fuzzy);
        if (ix + 1 >= n)
            return -1;
        Point3d p0 = path.pointAt(ix).getSeekPt().p;
        int next = ix + 1;
        while (next + 1 < n) {
            IPathSeek mid = path.pointAt(next);
            WingedEdge e = mid.getSeekPt().getEdge();
            if (e != null && e.isDoor())
                break;
            Point3d p1 = mid.getSeekPt().p;
            Point3d p2 = path.pointAt(next + 1).getSeekPt().p;
            double cross = (p1.x - p0.x) * (p2.y - p0.y) - (p1.y - p0.y) * (p2.x - p0.x);
            double len = p0.distance(p2);
            if (len == 0 || Math.abs(cross) / len > 1e-6 || Math.abs(p1.z - (p0.z + p2.z) / 2) > 0.5)
                break;
            next++;
        }
        return next;
    }

    /** Finds a path with A* and string pulls it into its shortest form. */
    public static IPathResult getPath(Mesh mesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo) {
        IPathResult result = AStar.getPathAStarDetailed(mesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo);
        if (!(result instanceof AStar.AStarSuccess) || !((AStar.AStarSuccess) result).needsCleanup)
            return result;
        AStar.AStarSuccess success = (AStar.AStarSuccess) result;
        List<TriEdge> edges = AStar.getPathEdgePoints(success.node);
        List<TriPoint> points = StringPull.stringPullFixedStartPoint(mesh, edges, success.goalReached, new TriPoint(startTri, startPt), goal, radius);
        if (points == null || points.isEmpty())
            return result; // pulling failed: keep the unpulled search path
        return new PathSuccess(points, success.goalReached);
    }

    /** Only tests whether a path exists (the raw A* result, not string pulled). */
    public static IPathResult testPath(Mesh mesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<AStar.DebugInfo> dbgInfo) {
        return AStar.getPathAStarDetailed(mesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo);
    }
}
