package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Path planner that chooses the shortest path among a set of goals.
 */


public class Shortest implements Serializable, IPathPlanner {

    private static final long serialVersionUID = 1L;

    private final List<? extends PathGen.IPathGoal> d_goals;

    private boolean d_firstGen = false;
    private Predicate<WingedEdge> d_edgeFilter;

    private final boolean d_avoidDangerous;

    public Shortest(List<? extends PathGen.IPathGoal> goals, boolean avoidDangerousAreas)
    {
        d_goals = goals;
        d_edgeFilter = Filters.acceptAll();
        d_avoidDangerous = avoidDangerousAreas;
    }

    public Shortest(PathGen.IPathGoal goal, boolean avoidDangerousAreas)
    {
        this(Arrays.asList(goal), avoidDangerousAreas);
    }

    public IPathPlanner.IStatus getStatus(KB kb, OccAgent agent)
    {
        return null;
    }

    public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
    {
    }

    public boolean update(KB kb, OccAgent oa, boolean forceNewPath)
    {
        return forceNewPath || !d_firstGen;// new path only if forced or none generated yet
    }

    /**
     * Generates a path to each goal, nearest goals first, and returns the shortest one,
     * or null if no path with at least two points was found.
     */

    public IPath getPath(KB kb, OccAgent oa, boolean forceNewPath)
    {
        TriPoint loc = oa.getLoc();
        double minDistToWall = oa.getGeometryRadius();

        double minD = Double.MAX_VALUE;
        IPath minPath = null;
        Collection<TriEdge> minEdgePath = null;

        List<PathGen.IPathGoal> sorted = new ArrayList<>(d_goals);
        Collections.sort(sorted, new IncreasingDist(kb.getMesh(), oa.getGeometryRadius(), loc.p));
        final Predicate<PathChange> pathFilter = getPathFilter(kb, oa, d_avoidDangerous);
        for (PathGen.IPathGoal goal : sorted)
        {
            Pair<IPath, Collection<TriEdge>> rawPath = createPath(kb, oa, goal, minDistToWall, minD, pathFilter);

            if (rawPath == null)
                continue;

            double len = rawPath.v1.length(true); //includes fuzzy length
            if (len < minD)
            {
                minD = len;
                minPath = rawPath.v1;
                minEdgePath = rawPath.v2;
            }
        }

        d_firstGen = true;

        //ensure we've got something to go to here ...
        if (minPath == null || minPath.getNumPoints(false) < 2)
            return null;

        assert minEdgePath != null;
        d_edgeFilter = createEdgeFilter(kb, oa, minEdgePath);
        return minPath;
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent)
    {
        return d_edgeFilter;
    }

    public static Predicate<PathChange> getPathFilter(KB kb, OccAgent agent, boolean avoidDangerous)
    {
        final Predicate<Tri> triFilter = avoidDangerous ?
                TriFilters.filterDangerous(Filters.acceptAll(ANode.class), false) :
                Filters.acceptAll(Tri.class);

        return agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.POINT_TO_POINT);
    }


    public static Pair<IPath, Collection<TriEdge>> createPath(KB kb, OccAgent agent, PathGen.IPathGoal goal, double minDistToWall, final double abortDist, final Predicate<PathChange> pathFilter)
    {
        Occupant occ = agent.getOcc();
        OccPathDebug dbgInfo = new OccPathDebug(kb, agent);

        PathGen.IPathResult pathRes = PathGen.getPath(kb.getMesh(), occ.tri, null, null,
                occ.loc, goal, minDistToWall, abortDist,
                pathFilter, dbgInfo.getConsumer());
        if (!pathRes.isSuccessful())
            return null;

        List<TriPoint> pathPoints = pathRes.getPoints();
        assert !pathPoints.isEmpty();
        Path path = goal.generatePath(kb, agent, pathPoints, EdgeFilters.acceptAll(), false /*fuzzyFirst*/, null, dbgInfo.get());
        assert path != null;
        if (path == null)
            return null;

        return new Pair<>(path, pathRes.getEdges());
    }

    //Given the path created from A* compute what the edgeFilter should be.
    //Setting the edge filter once this will help us prevent dynamic re-planning from causing the
    //agent to not go through the door and get stuck around it continuously
    public static Predicate<WingedEdge> createEdgeFilter(KB kb, OccAgent oa, Collection<TriEdge> edgePath)
    {

        Set<WingedEdge> allowedDoors = new IdentityHashSet<>(edgePath.size());
        for (TriEdge tedge : edgePath)
        {
            if (tedge.edge.isDoor())
                allowedDoors.add(tedge.edge);
        }

        //only the doors on the computed path are accepted
        return EdgeFilters.filterDangerous(Filters.accept(allowedDoors), oa.getOcc().obeyOnewayDoors);
    }

    private static class IncreasingDist implements Comparator<PathGen.IPathGoal>
    {
        private final SplitEdge[] d_sedges;
        private Point3d d_pt;

        public IncreasingDist(Mesh mesh, double radius, Point3d pt)
        {
            d_pt = pt;
            d_sedges = mesh.getShortenedEdges(radius);
        }

        // positive if g1 is further from d_pt than g2
        public int compare(PathGen.IPathGoal g1, PathGen.IPathGoal g2)
        {
            double d1 = g1.getMinDistance(d_sedges, d_pt);
            double d2 = g2.getMinDistance(d_sedges, d_pt);
            return Double.compare(d1, d2);
        }
    }

}
