package inferno.sim;

import static inferno.TestInputs.agent;
import static inferno.TestInputs.occ;
import static inferno.TestInputs.parse;
import static inferno.TestInputs.run;
import static inferno.TestInputs.twoRoomsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.ANode;
import inferno.parse2.SimpleParser;
import inferno.sim.path.IPath;
import inferno.sim.profiling.TimeAccum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Two-room inputs read by SimpleParser and run by the Engine: occupants plan through the door and walk out of the exit. */
@Timeout(120)
class ExitSteeringTest {

    @TempDir
    Path dir;

    /** An L-shaped roomA (inner corner at (5,5)) joined by a door (x = 10, y 1..3) to roomB, whose far wall is the exit. */
    private static final String L_ROOMS = """
            [version]
            11
            [param]
            max_time 60
            dt_vis 0
            [nodes]
            0: roomA room 0 0 roomA
            1: roomB room 1 1 roomB
            2: door door 2 2 door
            3: exit door 3 3 exit
            [verts]
            0: 0 0 0
            1: 10 0 0
            2: 10 1 0
            3: 10 3 0
            4: 10 5 0
            5: 5 5 0
            6: 5 10 0
            7: 0 10 0
            8: 20 0 0
            9: 20 5 0
            [navmesh]
            0: 0 open 0 1 2
            1: 0 open 0 2 3
            2: 0 open 0 3 4
            3: 0 open 0 4 5
            4: 0 open 0 5 7
            5: 0 open 5 6 7
            6: 1 open 1 8 2
            7: 1 open 2 8 9
            8: 1 open 2 9 3
            9: 1 open 3 9 4
            [edges]
            door 2 2 3
            exit_door 3 8 9
            boundary 0 1
            boundary 1 2
            boundary 3 4
            boundary 4 5
            boundary 5 6
            boundary 6 7
            boundary 7 0
            boundary 1 8
            boundary 9 4
            [doors]
            0: 2 2.0 0 1 - - -
            1: 3 5.0 1 - - - -
            [profiles]
            0: {"OccProfile.NAME":"default"}
            [behaviors]
            0: {"name":"out","script":"goto exit 3"}
            [occupants]
            """ + occ(0, "o1", 0, 0, "2 9 0");

    /** o1 starts in the upper arm at (2,9): its way out turns round the inner corner, then passes the door. */
    @Test
    void exitGoalPlansThroughTheDoorAndSteersOut() throws Throwable {
        SimpleParser p = parse(L_ROOMS, dir.toFile());
        KB kb = p.getKB();
        // The Engine is built directly, not through run, so the callback is set before it starts.
        Engine e = new Engine(null, kb, p.getParam(), new TimeAccum());
        OccAgent o1 = agent(kb, "o1");
        List<IPath> paths = new ArrayList<>();
        // Every 0.5 s of simulated time, the current path is recorded while o1 is still in roomA.
        e.setTimedCallback(0.5, () -> {
            if (!o1.isDone() && o1.getOcc().curNode.name.equals("roomA"))
                paths.add(o1.getAiCore().getSteering(o1).getPathFollow(o1).getPath());
        });
        e.run();
        while (!e.isFinished())
            Thread.sleep(10);
        e.throwCaughtExceptionIfPresent();

        // More than 10 samples means o1 spent over 5 s in roomA.
        assertTrue(paths.size() > 10, "o1 is followed while in roomA");
        ANode door = kb.getNodes().get(2);
        for (IPath path : paths) {
            assertNotNull(path, "o1 has a path whenever it is looked at in roomA");
            // Even from the upper arm, where the door cannot be seen, every path already heads for
            // the door.
            assertEquals(door, path.getTargetDoor().v1);
        }
        assertTrue(o1.hasExited() && o1.isDone());
        // The straight line from (2,9) to (20,5) is √340 ≈ 18.44 m. The real way round the corner
        // is longer, so the finish must come later than this, but within 30% of it.
        double straight = new Point3d(2, 9, 0).distance(new Point3d(20, 5, 0)) / o1.getOcc().maxVel; // through the walls
        double finish = o1.getFinishTime();
        assertTrue(finish > straight && finish < 1.3 * straight, "finish " + finish);
        assertTrue(o1.getOcc().totalDistanceMeters < 21, "no detours: " + o1.getOcc().totalDistanceMeters); // the way is 20.6 m
    }

    /**
     * A crowd of 45 in roomA leaves, in the steering mode and both SFPE modes, and the summary counts and times them.
     * The exit is 1 m wide in effect: in SFPE it lets 1.32 pers/s out.
     */
    @ParameterizedTest
    @ValueSource(strings = { "", "reactive_steering false\ninertia false\nhandle_collisions false\n",
            "reactive_steering false\ninertia false\nhandle_collisions true\n" })
    void everyOccupantExitsAndTheSummaryShowsIt(String mode) throws Throwable {
        StringBuilder occs = new StringBuilder("[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n"
                + "[behaviors]\n0: {\"name\":\"to exit\",\"script\":\"goto exit 3\"}\n[occupants]\n");
        // Nine rows of five columns: x = 1, 3, 5, 7, 9 and y = 1 to 9, all in roomA.
        for (int i = 0; i < 45; i++)
            occs.append(occ(i, "o" + i, 0, 0, (1 + 2 * (i / 9)) + " " + (1 + i % 9) + " 0"));
        // Narrows the exit from 10 m to 1 m, then puts the mode's parameters first under [param].
        String text = twoRoomsWith(occs.toString()).replace("1: 3 10.0 1 - - - -", "1: 3 1.0 1 - - - -")
                .replace("[param]\n", "[param]\n" + mode);
        KB kb = run(parse(text, dir.toFile()));

        double min = Double.POSITIVE_INFINITY, max = 0;
        for (OccAgent a : kb.getAllAgentsEver()) {
            assertTrue(a.hasExited(), a.getName());
            min = Math.min(min, a.getFinishTime());
            max = Math.max(max, a.getFinishTime());
        }
        assertEquals(45, kb.getAllAgentsEver().size());
        // the nearest walk 11 m at 1.19 m/s (an exit counts from the start of the step that crosses it)
        assertTrue(min > 11 / 1.19 - kb.getDt() && min < 11, "first " + min);
        // At 1.32 persons/s, 45 occupants need about 34 s at the exit, plus the walk to it.
        assertTrue(max < 50, "last " + max);

        String summary = Files.readString(dir.resolve("model_summary.txt"));
        assertTrue(summary.contains("Total Occupants:    45"), summary);
        // The summary writes the times to one decimal place. (?s) lets .* run across lines.
        assertTrue(summary.matches("(?s).*Min:\\s+" + String.format("%.1f", min) + " \".*"), summary);
        assertTrue(summary.matches("(?s).*Max:\\s+" + String.format("%.1f", max) + " \".*"), summary);
        // the door usage ends with a row at the end time: nobody remains, all 45 exited
        List<String> rows = Files.readAllLines(dir.resolve("model_doors.csv"));
        // Each row is the time, the number still inside, and the number exited.
        String[] last = rows.get(rows.size() - 1).split(",");
        assertEquals(kb.getCurrentSimTime(), Double.parseDouble(last[0]), 1e-3);
        assertEquals("0", last[1]);
        assertEquals("45", last[2]);
    }

    /** Crowds of 45 from shifted layouts keep their bodies off the walls and door posts, and none jams at the door for good. */
    @Test
    void shiftedCrowdsAllGetOutInSteeringMode() throws Throwable {
        // Each layout shifts occupant i by up to 0.8·j in x and 0.75·j in y, with offsets that
        // vary from one occupant to the next. This breaks up the even grid.
        for (double j : new double[] { 0.4, 0.5, 1.2 }) {
            StringBuilder occs = new StringBuilder("[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n"
                    + "[behaviors]\n0: {\"name\":\"to exit\",\"script\":\"goto exit 3\"}\n[occupants]\n");
            for (int i = 0; i < 45; i++)
                occs.append(occ(i, "o" + i, 0, 0, (1 + 2 * (i / 9) + j * ((i * 7) % 5) / 5.0) + " " + (1 + i % 9 + j * ((i * 3) % 4) / 4.0) + " 0"));
            KB kb = run(parse(twoRoomsWith(occs.toString()).replace("1: 3 10.0 1 - - - -", "1: 3 1.0 1 - - - -"), dir.toFile()));
            for (OccAgent a : kb.getAllAgentsEver())
                assertTrue(a.hasExited() && a.getFinishTime() < 45, "shift " + j + ": " + a.getName() + " at " + a.getPos());
        }
    }

    /** The door closed for good at 3 s and opened again at 10 s: the crowd that gathered at it all gets out. */
    @ParameterizedTest
    @ValueSource(strings = { "", "reactive_steering false\ninertia false\nhandle_collisions false\n" })
    void everyOccupantExitsOnceAClosedDoorReopens(String mode) throws Throwable {
        // Door node 2 (doorAB) closes at 3 s and opens again at 10 s. The crowd gathers at it in
        // between.
        StringBuilder text = new StringBuilder("[events]\n3 close_door 2 -1\n10 open_door 2\n[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n"
                + "[behaviors]\n0: {\"name\":\"to exit\",\"script\":\"goto exit 3\"}\n[occupants]\n");
        for (int i = 0; i < 45; i++)
            text.append(occ(i, "o" + i, 0, 0, (1 + 2 * (i / 9)) + " " + (1 + i % 9) + " 0"));
        KB kb = run(parse(twoRoomsWith(text.toString()).replace("1: 3 10.0 1 - - - -", "1: 3 1.0 1 - - - -")
                .replace("[param]\n", "[param]\n" + mode), dir.toFile()));
        for (OccAgent a : kb.getAllAgentsEver())
            assertTrue(a.hasExited(), a.getName() + " at " + a.getPos());
    }
}
