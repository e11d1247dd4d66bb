/*
 * Runs A* searches over a triangle navigation mesh, where each search node is a point on an edge
 * the path crosses and `f` = `g` (cost so far) + `h` (goal estimate). Three searchers share the
 * same loop shape: poll the lowest-`f` node from a `TreeSet`, test it against the goal, then
 * create successors through the node's triangle's search connections. `AStarSingle` keeps one best
 * node per edge and closes edges once crossed. `AStarStringPull` keeps every path and only forbids
 * edges already on a node's own chain. `AStarSampled` keeps the best node per sample slot on each
 * edge. Nodes link to their parents, so a result is recovered by walking from the goal node back
 * to a root; every helper receives the same shortened-edge array for the agent radius, indexed by
 * edge id.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.util.IdSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class AStar {
    /** Search algorithms */
    public interface IGetNextNode {
        /**
         * Builds the successor of `parent` that crosses `edge` into `dstTri`, choosing the point
         * on the edge and its `g` and `h`; `AStarSingle` drops a null result and any result whose
         * `f` exceeds `abortDist`.
         */
        public MTSearchNode get(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, PathGen.IPathGoal goal, double radius, int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge);
    }

    /**
     * Wraps each next-node function so a searcher can be configured by name; every lambda passes
     * its ten arguments through in the same order.
     */
    public static enum NextNodeType {
        MIDPOINT((m,se,s,g,r,i,p,dt,e,l) -> getNextNodeMidpoint(m,se,s,g,r,i,p,dt,e,l)),
        CLOSEST_POINT((m,se,s,g,r,i,p,dt,e,l) -> getNextNodeClosestPoint(m,se,s,g,r,i,p,dt,e,l)),
        STRING_PULL_FAST((m,se,s,g,r,i,p,dt,e,l) -> getNextNodeStringPull(m,se,s,g,r,i,p,dt,e,l)),
        STRING_PULL_FULL((m,se,s,g,r,i,p,dt,e,l) -> getNextNodeStringPullFull(m,se,s,g,r,i,p,dt,e,l));

        public final IGetNextNode getNextNode;

        private NextNodeType(IGetNextNode getNextNode) {
            this.getNextNode = getNextNode;
        }
    }

    /**
     * The strategy used by the no-argument `AStarSingle` constructor, and so by
     * `DEFAULT_ASTAR_TYPE`.
     */
    private static final NextNodeType DEFAULT_NEXT_NODE = NextNodeType.STRING_PULL_FAST;

    public interface IAStar extends PathGen.IPathGen {
        @Override
        public PathGen.IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, PathGen.IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo);
    }

    /**
     * One shared instance can serve many searches, because `AStarSingle` holds only a final
     * strategy reference and keeps all per-search state in locals of `generatePath`.
     */
    public static final IAStar DEFAULT_ASTAR_TYPE = new AStarSingle();
    /**
     * Defaults for `AStarSampled`: sample spacing along an edge, clamped to between
     * `DEF_MIN_SAMPLE_SEGS` and `DEF_MAX_SAMPLE_SEGS` samples per travellable span.
     */
    private static final double DEF_SAMPLE_DIST = 0.5;
    private static final int DEF_MAX_SAMPLE_SEGS = 3;
    private static final int DEF_MIN_SAMPLE_SEGS = 1;

    /**
     * Returns the crossed edges in order from start to goal, without the root node.
     */
    public static List<TriEdge> getPathEdgePoints(MTSearchNode goalNode) {
        return getPathEdgePointsAndRootNode(goalNode).v2;
    }

    /**
     * Walks the parent chain from the goal and records each node's edge with its destination
     * triangle. Null edges (a root placed inside a triangle) and a repeat of the edge just
     * recorded are skipped. The last node visited is the root. Example: chain goal(e3) -> n(e2) ->
     * n(e2) -> root(null) collects [e3, e2], which is reversed to [e2, e3].
     */
    public static Pair<MTSearchNode, List<TriEdge>> getPathEdgePointsAndRootNode(MTSearchNode goalNode) {
        List<TriEdge> revPath = new ArrayList<>();
        MTSearchNode root = null;
        WingedEdge prevEdge = null;
        for(MTSearchNode p=goalNode; p != null; p = p.parent) {
            root = p;
            WingedEdge edge = p.edge;
            if(edge != null && edge != prevEdge) {
                revPath.add(new TriEdge(p.dstTri, edge));
                prevEdge = edge;
            }
        }
        return new Pair<>(root, theUtil.reverse(revPath));
    }

    /**
     * A turning point of a string-pulled path: the edge it lies on, its location, the cost `g` to
     * reach it, and the goal projection from it, which serves as the target when searching for the
     * next corner.
     */
    public static class CornerNode implements Serializable {
        static final long serialVersionUID = 1L;
        public final WingedEdge edge;
        public final Point3d loc;
        public final double g;
        public final PathGen.GoalDest nearestGoal;
        public final TriPoint nearestGoalPt;

        public CornerNode(WingedEdge edge, Point3d loc, double g, PathGen.GoalDest nearestGoal, TriPoint nearestGoalPt) {
            this.edge = edge;
            this.loc = loc;
            this.g = g;
            this.nearestGoal = nearestGoal;
            this.nearestGoalPt = nearestGoalPt;
        }

        /**
         * Equality compares the edge by identity, `g` exactly and the location by value; the goal
         * fields are not compared.
         */
        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof CornerNode && ((CornerNode)obj).edge == edge
            		&& ((CornerNode)obj).g == g && ((CornerNode)obj).loc.equals(loc));
        }
    }

    /**
     * A search node: the point where the path crosses `edge` into `dstTri`, with its cost and
     * estimate. Every field is final except `edgeFilter`, which `applyEdgeFilter` may replace
     * right after construction. Nodes are shared by their children, so one node can be the parent
     * of many candidates.
     */
    public static class MTSearchNode implements Comparable<MTSearchNode>, IPathHistory, Serializable {
        static final long serialVersionUID = 1L;
        public final int id; // unique for a given path lookup, used to break ties in priority queue
        public final MTSearchNode parent;
        public final int pathCount; // Cache to speed up sort function
        public final double g;
        public final double f;
        /**
         * Geometric distance along the chain from the root; `g` is the cost instead, which terrain
         * can weight differently.
         */
        public final double length;
        public final WingedEdge edge;
        /**
         * True when the path filter allowed the edge but not the triangle beyond it. Such a node
         * stops on the edge, and no searcher ever expands it.
         */
        public final boolean landedOnEdge;
        public final Tri dstTri;
        public final Point3d destpt;
        public final CornerNode corner; // Corner node for String pulling
        public final PathGen.GoalDest dest; // Null unless this node is the final destination node
        /**
         * Limits which of `dstTri`'s search connections this node may follow; it is copied from
         * the parent, so a filter set on one node also applies to all its descendants.
         */
        public Predicate<PathGen.SearchConnection> edgeFilter;

        /**
         * Prices the straight move from the parent's point to `dstPt` by the parent triangle's
         * terrain, adds it to the parent's `g`, and takes `h` from the goal's minimum distance.
         * Needs a non-null parent.
         */
        public static MTSearchNode newDestNode(int id, SplitEdge[] sedges, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, Point3d dstPt, CornerNode corner, PathGen.IPathGoal goal, PathGen.GoalDest dest) {
            double distTraveled = parent.destpt.distance(dstPt);
            return new MTSearchNode(id, parent, dstTri, edge, landedOnEdge, dstPt, corner,
                    parent.g + PathGen.getCost(parent.dstTri, distTraveled), goal.getMinDistance(sedges, dstPt),
                    distTraveled,
                    dest);
        }

        public MTSearchNode(int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, Point3d dstPt, CornerNode corner, double g, double h, double parentToThisDist, PathGen.GoalDest dest) {
            // A null triangle is allowed only for a node sitting on an exit edge.
            assert dstTri != null || (edge != null && edge.isExit());
            this.id = id;
            this.parent = parent;
            this.dest = dest;
            this.edge = edge;
            this.landedOnEdge = landedOnEdge;
            this.dstTri = dstTri;
            this.destpt = dstPt;
            this.corner = corner;
            this.g = g;
            this.f = g+h;
            // A root starts with an always-true filter, a path count of 1 and a length of 0. Other
            // nodes extend the parent's count and length and inherit its filter.
            if(parent == null) {
                edgeFilter = Predicates.alwaysTrue();
                pathCount = 1;
                length = 0;
            } else {
                assert parent.dstTri != null;
                pathCount = parent.pathCount + 1;
                length = parent.length + parentToThisDist;
                edgeFilter = parent.edgeFilter;
            }
        }

        /**
         * Checks ancestors only, starting at the parent, so this node's own triangle is not
         * tested. The assert holds because landed nodes are never expanded and so never become
         * parents.
         */
        @Override
        public boolean isVisited(ANode room) {
            for(MTSearchNode node=parent; node != null; node = node.parent) {
                assert !node.landedOnEdge;
                if(node.destTri() != null && node.destTri().node == room) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unlike `isVisited`, this includes the node itself; edges are matched by identity.
         */
        public boolean contains(WingedEdge edge) {
            for(MTSearchNode p=this; p != null; p = p.parent) {
                if(edge == p.edge) {
                    return true;
                }
            }
            return false;
        }

        public Tri destTri() {
            return dstTri;
        }

        public WingedEdge destEdge() {
            return edge;
        }

        public Point3d destPt() {
            return destpt;
        }

        /**
         * Straight-line distance from the parent's point; 0 for a root.
         */
        public double distToDest() {
            return parent != null ? parent.destpt.distance(destpt) : 0;
        }

        public int getPathCount() {
            return pathCount;
        }

        /**
         * Orders the open set. Equal `f` values are broken first by `equals`, which returns 0, so
         * a `TreeSet` treats a value-equal node as already present and drops it. Otherwise the
         * node with fewer steps wins, then the lower id. Example: equal `f`, path counts 3 and 5,
         * so the 3-step node comes first.
         */
        @Override
        public int compareTo(MTSearchNode o) {
            int result = Double.compare(f, o.f);
            if (result == 0) {
                if (equals(o)) {
                    return 0;
                } else {
                    int count1 = getPathCount();
                    int count2 = o.getPathCount();
                    assert id != o.id;
                    // Drive shorter path to completion first
                    result = count1 == count2 ? Integer.signum(id - o.id) : Integer.signum(count1 - count2);
                }
            }
            return result;
        }

        /**
         * Value equality over cost, estimate, landing flag, triangle, edge and point; `parent` and
         * `id` are ignored, so two different chains ending at the same point with the same costs
         * are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MTSearchNode)) {
                return false;
            }
            MTSearchNode node = (MTSearchNode) obj;
            return g == node.g && f == node.f && landedOnEdge == node.landedOnEdge &&
                    Objects.equals(dstTri, node.dstTri) &&
                    Objects.equals(edge, node.edge) &&
                    destpt.equals(node.destpt);
        }

        @Override
        public String toString() {
            if(parent == null) {
                return "Node[f=" + s(f) + " pt=" + destPt().toString() + "]";
            }
            return "...Node[f=" + s(f) + " pt=" + destPt().toString() + "]";
        }

        /**
         * Truncates toward zero to two decimals for display: 3.14159 gives 314, then 3.14; -1.239
         * gives -123, then -1.23.
         */
        private double s(double d) {
            int i = (int)(d * 100);
            return i/100.0;
        }
    }

    /**
     * Returns the accumulated cost `g`, not the geometric `length`.
     */
    public static double getPathLength(MTSearchNode pathEnd) {
        return pathEnd.g;
    }

    /**
     * A finished search: `node` is the last search node, and `goalReached` may carry a goal point
     * that lies beyond it. `AStarSingle` and `AStarSampled` set `needsCleanup` to true;
     * `AStarStringPull` sets it to false.
     */
    public static class AStarSuccess implements PathGen.IPathResult {
        public final MTSearchNode node;
        public final PathGen.GoalDest goalReached;
        public final boolean needsCleanup;

        public AStarSuccess(MTSearchNode node, PathGen.GoalDest goalReached, boolean needsCleanup) {
            this.node = node;
            this.goalReached = goalReached;
            this.needsCleanup = needsCleanup;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        /**
         * Adds the straight leg from the last node to the goal point, if there is one. Example:
         * length 10, last point (0,0,0), goal point (3,4,0), result 15.
         */
        @Override
        public double getLength() {
            double len = node.length;
            if(goalReached.point != null) {
                len += node.destpt.distance(goalReached.point.p);
            }
            return len;
        }

        /**
         * The final leg is priced by the terrain of the goal point's triangle rather than the last
         * node's.
         */
        @Override
        public double getCost() {
            double cost = node.g;
            if (goalReached.point != null) {
                cost += PathGen.getCost(goalReached.point.tri, node.destpt.distance(goalReached.point.p));
            }
            return cost;
        }

        /**
         * Collects points from goal to start, then reverses them. A node without a triangle sits
         * on an exit edge; its point is attached to the parent's triangle, or to the triangle
         * adjacent to the edge when it is a root. When a goal point exists, it is added only if it
         * differs from the last node's point by more than 1e-12, so the end is not duplicated.
         */
        @Override
        public List<TriPoint> getPoints() {
            List<TriPoint> rev = new ArrayList<>();
            MTSearchNode n = node;
            if(node.dstTri == null) {
                assert goalReached.edge != null && goalReached.edge.isExit();
                Tri lastTri = node.parent != null ? node.parent.dstTri : node.edge.getAdjTri(null);
                assert lastTri != null;
                rev.add(new TriPoint(lastTri, node.destpt, node.edge));
                n = node.parent;
            } else if (goalReached.point != null) {
                TriPoint lastNodePt = new TriPoint(node.dstTri, node.destpt, node.edge);
                if(!goalReached.point.tolEquals(lastNodePt, 1e-12)) {
                    rev.add(goalReached.point);
                }
                rev.add(lastNodePt);
                n = node.parent;
            }
            for( ; n != null; n = n.parent) {
                assert n.dstTri != null;
                rev.add(new TriPoint(n.dstTri, n.destpt, n.edge));
            }
            return theUtil.reverse(rev);
        }

        @Override
        public int getFailureCodes() {
            return 0;
        }
    }

    /**
     * Prints one mapped value per node, from the given node back to the root.
     */
    private static <T> void printNodeData(MTSearchNode node, Function<MTSearchNode, T> mapper) {
        while(node != null) {
            System.out.println(mapper.apply(node));
            node = node.parent;
        }
    }

    private static void printPoints(MTSearchNode node) {
        printNodeData(node, n -> n.destpt);
    }

    private static void printEdges(MTSearchNode node) {
        printNodeData(node, n -> n.edge);
    }

    private static void printGs(MTSearchNode node) {
        printNodeData(node, n -> n.g);
    }

    private static void printFs(MTSearchNode node) {
        printNodeData(node, n -> n.f);
    }

    /**
     * Runs the shared default searcher.
     */
    public static PathGen.IPathResult getPathAStarDetailed(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, PathGen.IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
        return DEFAULT_ASTAR_TYPE.generatePath(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo);
    }

    /**
     * Seeds `open` with root nodes and returns the next unused id. With no touching edges, a
     * single root is placed in the start triangle if the filter accepts it. Otherwise one root is
     * placed per touching edge: the filter is asked for the triangle and edge first, then for the
     * edge alone, which marks the root as landed. Only edges with no split record, or with
     * travellable splits, are seeded, and each seeded edge is closed so the search does not cross
     * it again.
     */
    private static int getStartNodes(SplitEdge[] sedges, int startid, Point3d startPt, Tri startTri, WingedEdge startEdge, Vertex startVertex, PathGen.IPathGoal goal, Predicate<PathChange> pathFilter, Collection<MTSearchNode> open, Set<WingedEdge> closed) {
        // TODO clean this mess up
        TriEdge[] edges = Mesh.getTouchingEdges(startTri, startEdge, startVertex, startPt);
        if(edges.length == 0) {
            if(pathFilter.test(new PathChange(startTri, null))) {
                open.add(getStartNode(sedges, startid++, goal, startTri, null, false, startPt));
            }
        } else {
            PathChange pc = new PathChange();
            for(TriEdge edge : edges) {
                boolean landedOnEdge = false;
                if(!pathFilter.test(pc.set(edge.tri, edge.edge))) {
                    if(!pathFilter.test(pc.set(null, edge.edge))) {
                        continue;
                    }
                    landedOnEdge = true;
                }
                if(sedges[edge.edge.id] == null || sedges[edge.edge.id].isTravellable()) {
                    closed.add(edge.edge);
                    open.add(getStartNode(sedges, startid++, goal, edge.tri, edge.edge, landedOnEdge, startPt));
                }
            }
        }
        return startid;
    }

    /**
     * Keeps one best node per edge and never re-expands an edge once a node crossing it has been
     * polled.
     */
    public static class AStarSingle implements IAStar, Serializable {
        private static final long serialVersionUID = 1L;
        public final IGetNextNode nextNode;

        public AStarSingle() {
            this(DEFAULT_NEXT_NODE.getNextNode);
        }

        public AStarSingle(IGetNextNode nextNode) {
            this.nextNode = nextNode;
        }

        @Override
        public PathGen.IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, PathGen.IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
            // The same code 8 is also returned below when the goal is farther than `abortDist`
            // from the start.
            if(startTri == null) {
                return new PathGen.PathFailure(8);
            }

            // The entry for an edge is looked up by `edge.id`; a null entry means the whole edge
            // is usable.
            SplitEdge[] sedges = navMesh.getShortenedEdges(radius);
            // An infinite minimum distance means no goal can be reached, so the search fails at
            // once. A start already farther than `abortDist` also fails without searching.
            double minStartDist = goal.getMinDistance(sedges, startPt);
            if(Double.isInfinite(minStartDist)) {
                return new PathGen.PathFailure(2);
            } else if(minStartDist > abortDist) {
                return new PathGen.PathFailure(8);
            }

            // If debugging, collect nodes explored
            Consumer<MTSearchNode> debugNodes = debugNode -> {};
            // The collector is handed to the caller before the search runs; each polled node is
            // appended to it in poll order.
            if(dbgInfo != null) {
                DebugInfo di = new DebugInfo(goal);
                debugNodes = debugNode -> di.openedNodes.add(debugNode);
                dbgInfo.accept(di);
            }

            // Tentative nodes, may be improved and added again while in 'open'
            TreeSet<MTSearchNode> open = new TreeSet<>();
            // Edges already crossed, not expanded again
            Set<WingedEdge> closed = new IdSet<>();
            // Nodes that haven't been examined before but are known to lead to quicker
            // paths from edges we've already looked at. If we reach an edge in this map we will
            // still look at it's connections.
            Map<WingedEdge, MTSearchNode> edgeNodes = new LinkedIdentityHashMap<>();

            // Bit flags gathered while expanding: 1 for a boundary edge, 2 for an edge with no
            // spans left after shortening, 4 for a connection rejected by the path filter. They
            // are returned only when no goal is found.
            int failures = 0;
            MTSearchNode goalNode = null;
            PathGen.GoalDest reachResult = null;
            // Mutable so the lambda below can advance it.
            MutableInt nodeid = new MutableInt();
            nodeid.set(getStartNodes(sedges, nodeid.val, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, closed));
            TriPoint startTriPt = new TriPoint(startTri, startPt);
            PathChange pc = new PathChange();
            // Accepts a candidate only if it is within `abortDist` and beats the node stored for
            // its edge by strictly lower `g`; the beaten node is removed from `open`. The id
            // advances only on acceptance, so a rejected candidate's id is reused, and ids stay
            // unique among accepted nodes. Example: stored `g` 5, candidate `g` 4 replaces it; a
            // candidate with `g` 5 is dropped.
            BiConsumer<WingedEdge, MTSearchNode> addTentativeNode = (candidateEdge, candidateNode) -> {
                // Called when element of new connections list may be added or replace connection for given edge
                if(candidateNode == null || candidateNode.f > abortDist) {
                    return;
                }

                MTSearchNode existingNode = edgeNodes.get(candidateEdge);
                if(existingNode == null || candidateNode.g < existingNode.g) {
                    if (existingNode != null) {
                        open.remove(existingNode);
                    }
                    open.add(candidateNode);
                    edgeNodes.put(candidateEdge, candidateNode);
                    nodeid.preInc();
                }
            };

            while(!open.isEmpty()) {
                // Takes the node with the lowest `f`, tie-broken as in `compareTo`.
                MTSearchNode node = open.pollFirst();

                debugNodes.accept(node);

                // A node with `dest` set is an exact-reach copy made below; reaching the front of
                // `open` means no cheaper path remains, so the search ends.
                if (node.dest != null) {
                    goalNode = node;
                    reachResult = node.dest;
                    break;
                }

                WingedEdge crossedEdge = node.destEdge();

                // When the node landed on its edge, the goal is tested against the edge alone.
                // `result.v2` is the remaining distance to the goal.
                Pair<PathGen.GoalDest, Double> result = goal.testReached(pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node), node.destpt);
                if (result != null) {
                    // A remaining distance within 1e-6 of zero counts as arrival.
                    if (theUtil.eq0(result.v2, 1E-6)) {
                        // Have reached destination or close enough to it.
                        goalNode = node;
                        reachResult = result.v1;
                        break;
                    } else {
                        // Node is closer to destination than any point projected onto this edge
                        // Replace with new node that reaches the dest exactly
                        edgeNodes.remove(crossedEdge);
                        addTentativeNode.accept(crossedEdge, new MTSearchNode(nodeid.val,
                                node.parent, node.dstTri, node.edge, node.landedOnEdge, node.destpt, node.corner,
                                node.g,
                                result.v2,
                                node.parent != null ? node.length - node.parent.length : node.length, result.v1));
                    }
                }

                // Expand connections if this was an alcove or non-exit point on an edge in the room
                // Otherwise, send the node down each edge in the room
                if(node.landedOnEdge || node.dstTri == null) {
                    // Ignore this connection. Always a dead end.
                } else {
                    // Once closed, the edge is skipped by every later expansion, so nothing can
                    // replace the node just polled.
                    if (crossedEdge != null) {
                        // This edge has been visited coming into it and will be explored at the end of the loop
                        closed.add(crossedEdge);
                        edgeNodes.remove(crossedEdge);
                    }

                    // Each connection pairs an edge of this triangle with the triangle beyond it;
                    // the inherited filter can veto it.
                    for (PathGen.SearchConnection connection : node.dstTri.searchConnections) {
                        if(!node.edgeFilter.test(connection)) {
                            continue;
                        }
                        WingedEdge edge = connection.eu.wedge;
                        // Skips going back across the edge just crossed, and skips edges already
                        // closed.
                        if(edge == crossedEdge || closed.contains(edge)) {
                            continue;
                        }
                        if (edge.isBoundary()) {
                            failures |= 1;
                            continue;
                        }

                        SplitEdge sedge = sedges[edge.id];
                        if(sedge != null && sedge.splits.length == 0) {
                            failures |= 2;
                            continue;
                        }

                        // If the filter rejects entering the next triangle but accepts stopping on
                        // the edge, the candidate is created as landed. Exit edges have no next
                        // triangle, so a rejection there always counts as failure 4.
                        boolean landedOnEdge = false;
                        Tri adjTri = connection.tri;
                        if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                            if(adjTri != null && pathFilter.test(pc.set(null, edge, node))) {
                                landedOnEdge = true;
                            } else {
                                failures |= 4;
                                continue;
                            }
                        }


                        // The configured strategy picks the crossing point and costs;
                        // `addTentativeNode` then decides whether the candidate survives.
                        MTSearchNode tentativeNode = nextNode.get(navMesh, sedges, startTriPt, goal, radius, nodeid.val, node, adjTri, edge, landedOnEdge);
                        addTentativeNode.accept(edge, tentativeNode);
                    }
                }
            }

            if(goalNode != null) {
                return new AStarSuccess(goalNode, reachResult, true);
            }

            return new PathGen.PathFailure(failures);
        }
    }

    /**
     * A tree search with no closed set: the same edge can be reached by many paths, and each is
     * kept. A node skips only edges already on its own chain, which prevents cycles. Every
     * candidate is priced by fully string-pulling the whole corridor from the start.
     */
    public static class AStarStringPull implements IAStar, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public PathGen.IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, PathGen.IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
            if(startTri == null) {
                return new PathGen.PathFailure(8);
            }

            SplitEdge[] sedges = navMesh.getShortenedEdges(radius);
            double minStartDist = goal.getMinDistance(sedges, startPt);
            if(Double.isInfinite(minStartDist)) {
                return new PathGen.PathFailure(2);
            } else if(minStartDist > abortDist) {
                return new PathGen.PathFailure(8);
            }

            // If debugging, collect nodes explored
            Consumer<MTSearchNode> debugNodes = debugNode -> {};
            if(dbgInfo != null) {
                DebugInfo di = new DebugInfo(goal);
                debugNodes = debugNode -> di.openedNodes.add(debugNode);
                dbgInfo.accept(di);
            }

            // Tentative nodes, may be improved and added again while in 'open'
            TreeSet<MTSearchNode> open = new TreeSet<>();

            int failures = 0;
            MTSearchNode goalNode = null;
            PathGen.GoalDest reachResult = null;
            int nodeid = 0;
            // A throwaway set is passed as the closed set, so the seeded edges are not tracked.
            nodeid = getStartNodes(sedges, nodeid, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, new IdentityHashSet<WingedEdge>());
            PathChange pc = new PathChange();
            while(!open.isEmpty()) {
                MTSearchNode node = open.pollFirst();

                debugNodes.accept(node);

                WingedEdge crossedEdge = node.destEdge();

                Pair<PathGen.GoalDest, Double> result = goal.testReached(pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node), node.destpt);
                if(result != null) {
                    // This searcher expects goals that are reached exactly; with assertions
                    // disabled, a nonzero remaining distance still ends the search at this node.
                    assert result.v2 == 0 : String.format("%s cannot be used with goal type: %s", getClass().getSimpleName(), goal.getClass().getSimpleName());
                    goalNode = node;
                    reachResult = result.v1;
                    break;
                }


                // Expand connections if this was an alcove or non-exit point on an edge in the room
                // Otherwise, send the node down each edge in the room
                if(node.landedOnEdge || node.dstTri == null) {
                    // Ignore this connection. Always a dead end.
                } else {
                    for (PathGen.SearchConnection connection : node.dstTri.searchConnections) {
                        if(!node.edgeFilter.test(connection)) {
                            continue;
                        }
                        WingedEdge edge = connection.eu.wedge;
                        if(node.contains(edge)) {
                            continue;
                        }
                        if (edge.isBoundary()) {
                            failures |= 1;
                            continue;
                        }

                        SplitEdge sedge = sedges[edge.id];
                        if(sedge != null && sedge.splits.length == 0) {
                            failures |= 2;
                            continue;
                        }

                        Tri adjTri = connection.tri;
                        boolean landedOnEdge = false;
                        if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                            if(adjTri != null && pathFilter.test(pc.set(null, edge, node))) {
                                landedOnEdge = true;
                            } else {
                                failures |= 4;
                                continue;
                            }
                        }

                        // Unlike `AStarSingle`, every candidate within `abortDist` goes into
                        // `open`, and the id advances only then.
                        MTSearchNode tentativeNode = getNextNodeStringPullFull(navMesh, sedges, new TriPoint(startTri, startPt), goal, radius, nodeid, node, adjTri, edge, landedOnEdge);
                        if(tentativeNode.f > abortDist) {
                            continue;
                        }

                        open.add(tentativeNode);
                        nodeid++;
                    }
                }
            }

            if(goalNode != null) {
                return new AStarSuccess(goalNode, reachResult, false);
            }

            return new PathGen.PathFailure(failures);
        }
    }

    /**
     * Places several sample points on each travellable span of an edge instead of one crossing
     * point, and keeps the best node for each sample slot. There is no closed set; a node skips
     * only the edge it just crossed, so any later parent may improve a slot.
     */
    public static class AStarSampled implements IAStar, Serializable {
        private static final long serialVersionUID = 1L;
        public final int minSamples;
        public final int maxSamples;
        public final double sampleDist;

        public AStarSampled() {
            this(DEF_MIN_SAMPLE_SEGS, DEF_MAX_SAMPLE_SEGS, DEF_SAMPLE_DIST);
        }

        public AStarSampled(int minSamples, int maxSamples, double sampleDist) {
            this.minSamples = minSamples;
            this.maxSamples = maxSamples;
            this.sampleDist = sampleDist;
        }

        @Override
        public PathGen.IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt, PathGen.IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
            if(startTri == null) {
                return new PathGen.PathFailure(8);
            }

            SplitEdge[] sedges = navMesh.getShortenedEdges(radius);
            double minStartDist = goal.getMinDistance(sedges, startPt);
            if(Double.isInfinite(minStartDist)) {
                return new PathGen.PathFailure(2);
            } else if(minStartDist > abortDist) {
                return new PathGen.PathFailure(8);
            }

            // If debugging, collect nodes explored
            Consumer<MTSearchNode> debugNodes = debugNode -> {};
            if(dbgInfo != null) {
                DebugInfo di = new DebugInfo(goal);
                debugNodes = debugNode -> di.openedNodes.add(debugNode);
                dbgInfo.accept(di);
            }

            // Tentative nodes, may be improved and added again while in 'open'
            TreeSet<MTSearchNode> open = new TreeSet<>();

            // Maps each edge to its sample slots in a fixed order, so slot `ix` refers to the same
            // point on every visit.
            Map<WingedEdge, List<MTSearchNode>> edgeNodes = new HashMap<>();

            int failures = 0;
            MTSearchNode goalNode = null;
            PathGen.GoalDest reachResult = null;
            int nodeid = 0;
            nodeid = getStartNodes(sedges, nodeid, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, new IdentityHashSet<WingedEdge>());
            // The whole edge as one span, used when the edge has no split record.
            double[] fullSeg = new double[] {0, 1};
            PathChange pc = new PathChange();
            while(!open.isEmpty()) {
                MTSearchNode node = open.pollFirst();

                debugNodes.accept(node);

                WingedEdge crossedEdge = node.destEdge();

                Pair<PathGen.GoalDest, Double> result = goal.testReached(pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node), node.destpt);
                if(result != null) {
                    assert result.v2 == 0 : String.format("%s cannot be used with goal type: %s", getClass().getSimpleName(), goal.getClass().getSimpleName());
                    goalNode = node;
                    reachResult = result.v1;
                    break;
                }


                // Expand connections if this was an alcove or non-exit point on an edge in the room
                // Otherwise, send the node down each edge in the room
                if(node.landedOnEdge || node.dstTri == null) {
                    // Ignore this connection. Always a dead end.
                } else {
                    for (PathGen.SearchConnection connection : node.dstTri.searchConnections) {
                        if(!node.edgeFilter.test(connection)) {
                            continue;
                        }
                        WingedEdge edge = connection.eu.wedge;
                        if(edge == crossedEdge) {
                            continue;
                        }
                        if (edge.isBoundary()) {
                            failures |= 1;
                            continue;
                        }

                        SplitEdge sedge = sedges[edge.id];
                        if(sedge != null && sedge.splits.length == 0) {
                            failures |= 2;
                            continue;
                        }

                        Tri adjTri = connection.tri;
                        boolean landedOnEdge = false;
                        if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                            if(adjTri != null && pathFilter.test(pc.set(null, edge, node))) {
                                landedOnEdge = true;
                            } else {
                                failures |= 4;
                                continue;
                            }
                        }

                        // Get list of sample nodes already generated for this edge
                        List<MTSearchNode> newEdgeNodes = edgeNodes.computeIfAbsent(edge, e -> new ArrayList<>());
                        // Null means this is the first visit: slots are then appended in order. On
                        // later visits, slots are read and replaced by index.
                        List<MTSearchNode> existingEdgeNodes = newEdgeNodes.isEmpty() ? null : newEdgeNodes;
                        int ix = 0;

                        double[] segs = sedge == null ? fullSeg : sedge.splits;
                        // Splits are read as (start, end) pairs of edge parameters.
                        for(int m=0; m<segs.length; ) {
                            double t1 = segs[m++];
                            double t2 = segs[m++];

                            double elen = edge.base.length();
                            // Example: a span from t = 0.2 to 0.8 on an edge of length 2 with
                            // spacing 0.5 gives 1.2 / 0.5 = 2.4, which rounds up to 3; clamped to
                            // [1, 3], that is 3 samples.
                            int nsegs = Math.min(Math.max(minSamples, (int)Math.ceil((t2 - t1)*elen / sampleDist)), maxSamples);

                            // Samples sit at the centres of equal sub-spans. With 3 samples the
                            // fractions are 1/6, 1/2 and 5/6, which become t = 0.3, 0.5 and 0.7
                            // for the span above.
                            double toffset = 0.5/nsegs;
                            double insamples = 1.0/nsegs;

                            for(int n=0; n<nsegs; n++) {
                                double t = theUtil.lerp(t1, t2, toffset + n*insamples);
                                Point3d p = edge.base.get(t);

                                MTSearchNode existingNode = existingEdgeNodes != null ? existingEdgeNodes.get(ix) : null;

                                double distTraveled = node.destpt.distance(p);
                                double g = node.g + PathGen.getCost(node.dstTri, distTraveled);
                                // The estimate depends only on the point, so an existing node's
                                // `h` is reused instead of asking the goal again.
                                double h = existingNode != null ? (existingNode.f - existingNode.g) : goal.getMinDistance(sedges, p);
                                double f = g + h;

                                // A sample beyond `abortDist` still gets a null placeholder on the
                                // first visit, and the index still advances, so later slots stay
                                // aligned; a later visit may fill that slot.
                                if(f > abortDist) {
                                    if(existingEdgeNodes == null) {
                                        newEdgeNodes.add(null);
                                    }
                                    ix++;
                                    continue;
                                }

                                if(existingNode == null) {
                                    MTSearchNode tentativeNode = new MTSearchNode(nodeid++, node, adjTri, edge, landedOnEdge, p, node.corner, g, h, distTraveled, null);
                                    open.add(tentativeNode);
                                    if(existingEdgeNodes == null) {
                                        newEdgeNodes.add(tentativeNode);
                                    } else {
                                        existingEdgeNodes.set(ix, tentativeNode);
                                    }
                                } else if(g < existingNode.g) {
                                    open.remove(existingNode);
                                    MTSearchNode tentativeNode = new MTSearchNode(nodeid++, node, adjTri, edge, landedOnEdge, p, node.corner, g, h, distTraveled, null);
                                    open.add(tentativeNode);
                                    existingEdgeNodes.set(ix, tentativeNode);
                                }
                                ix++;
                            }
                        }
                    }
                }
            }

            if(goalNode != null) {
                return new AStarSuccess(goalNode, reachResult, true);
            }

            return new PathGen.PathFailure(failures);
        }
    }

    /**
     * Crosses at the usable point on the edge that is nearest the parent's point.
     */
    private static MTSearchNode getNextNodeClosestPoint(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, PathGen.IPathGoal goal, double radius, int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge) {
        Point3d dstPt = getClosestPointOnEdge(edge, sedges[edge.id], parent.destpt);
        return MTSearchNode.newDestNode(id, sedges, parent, dstTri, edge, landedOnEdge, dstPt, parent.corner,
                goal, null);
    }

    /**
     * Crosses at the edge midpoint, or at the usable point chosen for parameter 0.5 when the edge
     * is shortened.
     */
    private static MTSearchNode getNextNodeMidpoint(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, PathGen.IPathGoal goal, double radius, int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge) {
        Point3d dstPt = getMidpointOnEdge(edge, sedges[edge.id]);
        return MTSearchNode.newDestNode(id, sedges, parent, dstTri, edge, landedOnEdge, dstPt, parent.corner,
                goal, null);
    }

    /**
     * Builds the corridor of every crossed edge from the root to the new edge, then string-pulls
     * it from the fixed start point. The goal is asked, at the start point, whether crossing the
     * new edge reaches it. If it does on this edge, the node takes the last pulled point with `h`
     * 0. Otherwise the node takes the point before the last, `g` is the pulled length up to it,
     * and `h` is the straight leg to the last point. With no points, or only one, the node stays
     * at the start with `g` 0.
     */
    private static MTSearchNode getNextNodeStringPullFull(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, PathGen.IPathGoal goal, double radius, int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge) {
        List<TriEdge> edges = new ArrayList<>();
        edges.add(new TriEdge(dstTri, edge));
        for(MTSearchNode node=parent; node != null; node = node.parent) {
            if(node.edge != null) {
                edges.add(new TriEdge(node.dstTri, node.edge));
            }
        }
        edges = theUtil.reverse(edges);
        Pair<PathGen.GoalDest, Double> testResult = goal.testReached(new PathChange(landedOnEdge ? null : dstTri, edge, null), startPt.p);
        PathGen.GoalDest goalReached = testResult != null ? testResult.v1 : null;

        List<TriPoint> points = StringPull.stringPullFixedStartPoint(mesh, edges, goalReached, startPt, goal, radius);
        TriPoint dstPt;
        double g, h;
        if(points.isEmpty()) {
            g = 0;
            h = goal.getMinDistance(sedges, startPt.p);
            dstPt = startPt;
        } else {
            if(goalReached != null && goalReached.edge == edge) {
                dstPt = points.get(points.size() - 1);
                g = PathGen.getPathLength(points);
                h = 0;
            } else if(points.size() >= 2) {
                dstPt = points.get(points.size() - 2);
                g = PathGen.getPathLength(points.subList(0, points.size() - 1));
                h = dstPt.p.distance(points.get(points.size() - 1).p);
            } else {
                dstPt = startPt;
                g = 0;
                h = dstPt.p.distance(points.get(0).p);
            }
        }

        return new MTSearchNode(id, parent, dstTri, edge, landedOnEdge, dstPt.p, parent.corner,
                g,
                h,
                parent.destpt.distance(dstPt.p), null);
    }

    /**
     * Advances the parent's corner chain toward the new edge, prices the path by corners and
     * terrain through `calcG`, and estimates `h` toward the goal projected from the latest corner.
     * A transport-door filter may then be attached.
     */
    private static MTSearchNode getNextNodeStringPull(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, PathGen.IPathGoal goal, double radius, int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge) {
        Pair<CornerNode, Point3d> spresult = stringPullQuickAndDirty(mesh, sedges, goal, parent, edge);
        CornerNode corner = spresult.v1;
        Point3d dstPt = spresult.v2;
        double g = calcG(sedges, parent, dstPt, corner);
        double h = goal.getDistance(sedges, corner.nearestGoal, dstPt);
        MTSearchNode node = new MTSearchNode(id, parent, dstTri, edge, landedOnEdge, dstPt, corner, g, h, parent.destpt.distance(dstPt), null);
        applyEdgeFilter(node, dstTri, edge);
        return node;
    }

    /**
     * Starting from the parent's corner, repeatedly finds the next corner along the chain toward
     * the new edge. The cursor pair holds (node, edge): a null node stands for the candidate edge
     * itself, whose parent is `parent`. When no further corner exists, the crossing point is the
     * usable point nearest the corner's goal projection. When the next corner lies on the new
     * edge, the point found there is used. Otherwise a new corner is placed on the intermediate
     * edge and the loop continues; it is expected to leave only through one of its returns.
     */
    private static Pair<CornerNode, Point3d> stringPullQuickAndDirty(Mesh mesh, SplitEdge[] sedges, PathGen.IPathGoal goal, MTSearchNode parent, WingedEdge edge) {
        Pair<MTSearchNode, WingedEdge> testNode = new Pair<>(null, edge);
        CornerNode corner = parent.corner;
        while (corner.edge != testNode.v2) {
            NextCorner nextCorner = findNextCorner(mesh, sedges, corner, goal, testNode, p -> p.v2, p -> p.v1 == null ? new Pair<>(parent, parent.edge) : new Pair<>(p.v1.parent, p.v1.parent.edge));
            if (nextCorner == null) {
                Point3d dstPt = getClosestPointOnEdge(testNode.v2, sedges[testNode.v2.id], corner.nearestGoalPt.p);
                return new Pair<>(corner, dstPt);
            }

            WingedEdge nextCornerEdge = nextCorner.edge;
            Point3d nextCornerPt = nextCorner.edgePt;

            if (nextCornerEdge == testNode.v2) {
                // Reached the corner that leads to the goal destination.
                return new Pair<>(corner, nextCornerPt);
            }

            // Each new corner carries its own goal projection, which becomes the target for the
            // next corner search.
            Pair<PathGen.GoalDest, TriPoint> projected = goal.project(sedges, nextCornerPt);
            assert projected != null;

            // Finds the ancestor that crossed the corner's edge, so the corner's cost can be
            // measured along the chain up to that crossing.
            MTSearchNode cornerNode = parent;
            for (; cornerNode != null; cornerNode = cornerNode.parent) {
                if (cornerNode.edge == nextCornerEdge) {
                    break;
                }
            }

            assert cornerNode != null;

            // Without such an ancestor, the straight distance from the previous corner is added
            // instead.
            double cornerG = cornerNode != null ? calcG(sedges, cornerNode, nextCornerPt, corner) : (corner.g + corner.loc.distance(nextCornerPt));

            corner = new CornerNode(nextCornerEdge, nextCornerPt, cornerG, projected.v1, projected.v2);

        }
        assert false;
        return new Pair<>(corner, corner.loc);
    }

    /**
     * The edge holding the next turn and the point on it where the path bends.
     */
    private static class NextCorner {
        public final WingedEdge edge;
        public final Point3d edgePt;

        public NextCorner(WingedEdge edge, Point3d edgePt) {
            this.edge = edge;
            this.edgePt = edgePt;
        }
    }

    /**
     * Filled in poll order during a search and handed to the caller at its start.
     */
    public static class DebugInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public final List<MTSearchNode> openedNodes = new ArrayList<>();
        public final PathGen.IPathGoal goal;

        public DebugInfo(PathGen.IPathGoal goal) {
            this.goal = goal;
        }
    }

    /**
     * Walks back from `nextNode` toward the previous corner's edge, testing each edge against the
     * line from the previous corner to `endPt`. An edge that passes moves `endPt` to the point the
     * test returns and becomes the candidate corner. A failure at the first edge makes
     * `nextNode`'s own edge the corner. Null means the walk ended without passing any edge. `T`
     * lets the caller supply any cursor type through `getEdge` and `getParent`.
     */
    private static <T> NextCorner findNextCorner(Mesh mesh, SplitEdge[] sedges, CornerNode prevCorner, PathGen.IPathGoal goal, T nextNode, Function<T, WingedEdge> getEdge, Function<T, T> getParent) {
        Point3d endPt = prevCorner.nearestGoalPt.p;
        WingedEdge cornerEdge = prevCorner.edge;

        T node = nextNode;
        // Scratch storage for `classifySPEdge`, reused on every iteration.
        double[] st = new double[2];

        while (node != null && getEdge.apply(node) != null && getEdge.apply(node) != prevCorner.edge) {
            Pair<Boolean, Point3d> cresult = StringPull.classifySPEdge(prevCorner.loc, endPt, getEdge.apply(node), sedges, st);
            assert cresult != null;
            if (cresult.v1) {
                // The test point sees the next part of the edge, so we know the goal edge
                // is further along. This edge is not our next corner. Update edges
                // and search the next edge.
                endPt = cresult.v2;
                cornerEdge = getEdge.apply(node);
                node = getParent.apply(node);
            } else {
                if (cornerEdge == prevCorner.edge) {
                    // Try and get closer to the end point. The destination edge we just
                    // crossed is our next corner.
                    WingedEdge edge = getEdge.apply(nextNode);
                    Point3d testEdgePt = nextNode == node ? cresult.v2 : getClosestPointOnEdge(edge, sedges[edge.id], endPt);
                    return new NextCorner(edge, testEdgePt);
                }
                break;
            }
        }

        // The last edge that passed is the corner, with the last point found on it.
        if (cornerEdge != prevCorner.edge) {
            return new NextCorner(cornerEdge, endPt);
        }
        return null;
    }

    /**
     * Prices the straight line from the start corner to `endPt` by terrain. It walks from `node`
     * back toward the corner's edge, and wherever the distance factor changes between adjacent
     * triangles, it splits the line at that edge and weights each piece by its own triangle's
     * factor. Example: factor 1 near `endPt`, factor 2 beyond a crossing 3 units from `endPt`, and
     * 4 more units to the corner, gives 3*1 + 4*2 = 11, plus the corner's `g`.
     */
    private static double calcG(SplitEdge[] sedges, MTSearchNode node, Point3d endPt, CornerNode startCorner) {
        double[] st = new double[2];
        double distFactor = getDistFactor(node.dstTri);
        double totDist = 0;
        for(; node.edge != null && node.edge != startCorner.edge && node.parent != null; node = node.parent) {
            Tri crossedTri = node.parent.dstTri;

            double triFactor = getDistFactor(crossedTri);
            if(distFactor != triFactor) {
                Pair<Boolean, Point3d> cresult = StringPull.classifySPEdge(startCorner.loc, endPt, node.edge, sedges, st);
                Point3d isectPt = cresult.v2;
                double segmentDist = isectPt.distance(endPt);
                totDist += segmentDist * distFactor;
                distFactor = triFactor;
                endPt = isectPt;
            }
        }

        // The last piece, from the corner to the last split point, uses the factor of the
        // triangles it lies in.
        double finalDist = startCorner.loc.distance(endPt);
        totDist += finalDist * distFactor;
        return startCorner.g + totDist;
    }

    /**
     * A missing triangle or missing terrain counts as factor 1.
     */
    private static double getDistFactor(Tri tri) {
        return tri == null || tri.terrain == null ? 1 : tri.getSpeedModifier().getDistanceFactorHACK();
    }

    /**
     * Takes the nearest parameter on the full segment, then, when the edge is shortened, snaps it
     * to a usable parameter. Example with no split record: edge (0,0,0)-(10,0,0) and p = (3,5,0)
     * give t = 0.3, so the point is (3,0,0).
     */
    private static Point3d getClosestPointOnEdge(WingedEdge edge, SplitEdge sedge, Point3d p) {
        double neart = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
        if(sedge == null) {
            return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, neart);
        } else {
            double sedget = sedge.findClosest(neart);
            assert !Double.isNaN(sedget);
            return sedge.get(sedget);
        }
    }

    private static Point3d getMidpointOnEdge(WingedEdge edge, SplitEdge sedge) {
        if(sedge == null) {
            return edge.base.midpoint();
        } else {
            double sedget = sedge.findClosest(0.5);
            assert !Double.isNaN(sedget);
            return sedge.get(sedget);
        }
    }

    /**
     * Builds a root with `g` 0 and a zero-cost corner at the start point. `h` is measured to the
     * goal projected from the start point, so string pulling can begin from this corner.
     */
    private static MTSearchNode getStartNode(SplitEdge[] sedges, int id, PathGen.IPathGoal goal, Tri startTri, WingedEdge startEdge, boolean landedOnEdge, Point3d startPt) {
        Pair<PathGen.GoalDest, TriPoint> projected = goal.project(sedges, startPt);
        assert projected != null;
        MTSearchNode node = new MTSearchNode(id, null, startTri, startEdge, landedOnEdge, startPt, new CornerNode(startEdge, startPt, 0,
                projected.v1, projected.v2),
                0, goal.getDistance(sedges, projected.v1, startPt), 0, null);
        applyEdgeFilter(node, startTri, startEdge);
        return node;
    }

    /**
     * When a node in a transport node's triangle arrives through a transport door, its filter is
     * replaced, not combined, with one that rejects every door of that transport node; its
     * descendants inherit this filter.
     */
    private static void applyEdgeFilter(MTSearchNode node, Tri tri, WingedEdge edge) {
        if(tri != null && tri.node != null && tri.node.isTransportNode() && edge != null && edge.isTransportDoor()) {
            node.edgeFilter = rejectAllConnectedDoors(tri.node);
        }
    }

    /**
     * Lets a connection through when its edge is not a door, or is a door not adjacent to the
     * given node.
     */
    public static Predicate<PathGen.SearchConnection> rejectAllConnectedDoors(ANode node) {
        return new APredicate<PathGen.SearchConnection>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean test(PathGen.SearchConnection t) {
                return !t.eu.wedge.isDoor() || !t.eu.wedge.isAdjacent(node);
            }
        };
    }
}
