/*
 * Parses the two-room input and calls PathGen.getPath directly on its mesh, once to a point goal
 * and once to an exit-node goal. It checks which doors the path crosses, where it ends and how
 * long it is.
 */
package inferno.sim.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestInputs;
import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;

import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.Predicates;

/** Paths over the two-room mesh, searched as the simulator and the editor search them (PathGen.getPath). */
class PathGenTest {

    @TempDir
    Path dir;

    private static PathGen.IPathResult path(Mesh mesh, Point3d from, PathGen.IPathGoal goal) {
        // The start tri is looked up from the start point. Clearance is 0.25 m (the jamb case
        // checks this), there is no length limit, and the predicate is always true.
        return PathGen.getPath(mesh, mesh.getTri(from), null, null, from, goal, 0.25, Double.POSITIVE_INFINITY, Predicates.alwaysTrue(), null);
    }

    private static List<ANode> doorsCrossed(PathGen.IPathResult res) {
        // Each crossed TriEdge is mapped to its edge, only door edges are kept, and their door
        // nodes are returned in crossing order.
        return res.getEdges().stream().map((TriEdge e) -> e.edge).filter(e -> e.isDoor()).map(e -> e.getDoorNode()).toList();
    }

    @Test
    void pathToTheOtherRoomGoesThroughTheDoor() throws Exception {
        KB kb = TestInputs.parse(TestInputs.twoRooms(), dir.toFile()).getKB();
        Mesh mesh = kb.getMesh();
        ANode door = kb.getNodes().get(2), exit = kb.getNodes().get(3);

        Point3d to = new Point3d(15, 5, 0);
        PathGen.IPathResult res = path(mesh, new Point3d(5, 5, 0), new PathGen.PointGoal(new TriPoint(mesh.getTri(to), to)));
        assertTrue(res.isSuccessful());
        assertEquals(List.of(door), doorsCrossed(res));
        // From (5,5) to (15,5) is a straight 10 m line through the door's midpoint at y = 5.
        assertEquals(10.0, res.getLength(), 1e-6); // straight through the door's middle

        // from a corner of roomA the path bends round the door's jamb, kept 0.25 m off it
        res = path(mesh, new Point3d(2, 1, 0), new PathGen.NodesGoal(List.of(exit)));
        assertTrue(res.isSuccessful());
        assertEquals(List.of(door, exit), doorsCrossed(res));
        List<TriPoint> pts = res.getPoints();
        Tri last = pts.get(pts.size() - 1).tri;
        assertEquals("roomB", last.node.name);
        assertEquals(20.0, pts.get(pts.size() - 1).p.x, 1e-6);
        // The door is 2 m wide around y = 5, so its lower jamb is at y = 4 and the bend point is
        // 0.25 m above it. That gives sqrt(8² + 3.25²) ≈ 8.64 m, plus 10 m on to the exit at x =
        // 20, about 18.64 m.
        double viaJamb = new Point3d(2, 1, 0).distance(new Point3d(10, 4.25, 0)) + 10;
        assertEquals(viaJamb, res.getLength(), 0.05);
    }
}
