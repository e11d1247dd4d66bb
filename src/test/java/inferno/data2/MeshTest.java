/*
 * Checks the navigation mesh and node list that the parser builds from the two-room input, and the
 * geometry of a single Tri. The first two tests parse a fresh copy into the temp folder and read
 * the KB without running it. The third test builds a Tri by hand and parses nothing.
 */
package inferno.data2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestInputs;
import inferno.sim.KB;

import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The navigation mesh and its nodes as the parser builds them from the two-room input. */
class MeshTest {

    @TempDir
    Path dir;

    @Test
    void eachPointLiesInTheTriOfItsRoom() throws Exception {
        // getKB gives the parsed model as it stands, before any simulation step.
        KB kb = TestInputs.parse(TestInputs.twoRooms(), dir.toFile()).getKB();
        Mesh mesh = kb.getMesh();
        assertEquals(8, mesh.getTris().length);
        // The four lookups show that roomA covers points up to just below x = 10 and roomB covers
        // points from just above it.
        assertEquals("roomA", mesh.getTri(new Point3d(2, 8, 0)).node.name);
        assertEquals("roomA", mesh.getTri(new Point3d(9.9, 5, 0)).node.name);
        assertEquals("roomB", mesh.getTri(new Point3d(10.1, 5, 0)).node.name);
        assertEquals("roomB", mesh.getTri(new Point3d(19, 1, 0)).node.name);
        // A point outside the mesh in x-y gives null, not the nearest tri. (5, -0.5) lies half a
        // metre below roomA's edge at y = 0.
        assertNull(mesh.getTri(new Point3d(25, 5, 0)));
        assertNull(mesh.getTri(new Point3d(5, -0.5, 0)));
    }

    @Test
    void roomsAndDoorsAreNodesJoinedAsTheInputSays() throws Exception {
        KB kb = TestInputs.parse(TestInputs.twoRooms(), dir.toFile()).getKB();
        List<ANode> nodes = kb.getNodes();
        // Nodes keep their input order: the two rooms, then the inner door, then the exit door.
        ANode roomA = nodes.get(0), roomB = nodes.get(1), door = nodes.get(2), exit = nodes.get(3);
        assertEquals(List.of("roomA", "roomB", "doorAB", "exit0"), nodes.stream().map(n -> n.name).toList());
        assertFalse(roomA.isDoor());
        assertTrue(door.isDoor() && !door.isExitDoor());
        assertTrue(exit.isExitDoor());
        assertEquals(List.of(door), roomA.getDoors());
        // roomB touches both door nodes, and getDoors lists them in node order.
        assertEquals(List.of(door, exit), roomB.getDoors());
        assertEquals(2.0, door.getDoorGeom().length, 1e-9);
        assertEquals(100.0, roomA.getArea(), 1e-9);
    }

    /** A ramp tri rising 2 m over 4 m along x: containment is tested in x-y, the height is the tri's plane. */
    @Test
    void triContainsItsPointsAndGivesTheirHeight() {
        // Only vertex 1 is raised, so the tri's plane is z = x / 2.
        Tri tri = new Tri(0, new ANode("ramp", "ramp"), Tri.Terrain.RAMP, new Vertex(0, new Point3d(0, 0, 0)),
                new Vertex(1, new Point3d(4, 0, 2)), new Vertex(2, new Point3d(0, 4, 0)), null);
        // A z of 7 does not stop the point from counting as inside, because containment ignores
        // height.
        assertTrue(tri.containsExact(new Point3d(1, 1, 7)));
        // (2,2) satisfies x + y = 4, the edge from (4,0) to (0,4), so boundary points count as
        // contained.
        assertTrue(tri.containsExact(new Point3d(2, 2, 0))); // on the sloped edge
        // Here x + y = 4.01, which is just past the sloped edge.
        assertFalse(tri.containsExact(new Point3d(2.01, 2, 0)));
        assertFalse(tri.containsExact(new Point3d(-0.01, 1, 0)));
        assertEquals(0.5, tri.plane.getZ(1, 1), 1e-12);
        // With z = x / 2, x = 3 gives 1.5 whatever y is.
        assertEquals(1.5, tri.plane.getZ(3, 0.5), 1e-12);
    }
}
