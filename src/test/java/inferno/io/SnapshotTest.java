/*
 * Runs the two-room model once with one snapshot per second, then reopens the 2 s snapshot and
 * runs the Engine on from it. The resumed run must give every occupant the same finish time and
 * must end at the same time. Both runs write into the same temp folder, so the snapshot file of
 * the first run is the one resumed and then extended.
 */
package inferno.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestInputs;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Engine writes a snapshot every dt_snapshot; a run resumed from one ends as the uninterrupted run did. */
@Timeout(120)
class SnapshotTest {

    @TempDir
    Path dir;

    /**
     * Builds a name-to-finish-time map and fails at once if any occupant never exited, so the maps
     * compared later hold only exited occupants.
     */
    private static Map<String, Double> finishTimes(KB kb) {
        Map<String, Double> times = new TreeMap<>();
        for (OccAgent a : kb.getAllAgentsEver()) {
            assertTrue(a.hasExited(), a.getName());
            times.put(a.getName(), a.getFinishTime());
        }
        return times;
    }

    @Test
    void runResumedFromASnapshotEndsAsTheUninterruptedRun() throws Throwable {
        // Inserting dt_snapshot straight after the [param] header makes the Engine write a
        // snapshot every second.
        String text = TestInputs.twoRooms().replace("[param]\n", "[param]\ndt_snapshot 1.0\n");
        KB full = TestInputs.run(TestInputs.parse(text, dir.toFile()));
        Map<String, Double> expected = finishTimes(full);
        assertEquals(3, expected.size());

        File file = dir.resolve("model.snapshot").toFile();
        List<SnapshotReader.SnapshotInfo> infos = SnapshotReader.getSnapshots(file);
        // The Engine writes one snapshot per whole second reached, so a run ending at 12.4 s
        // leaves 12.
        assertEquals(Math.floor(full.getCurrentSimTime()), infos.size()); // one a second, at 1 s, 2 s, ...
        for (int i = 0; i < infos.size(); i++)
            assertEquals(i + 1.0, infos.get(i).t, 1e-9);

        // Entry 1 is the snapshot taken at 2 s, as the next line checks.
        Engine e = SnapshotReader.openSnapshot(file, infos.get(1), true);
        assertEquals(2.0, e.t(), 1e-9);
        assertEquals(3, e.getKB().getActiveAgents().size());
        e.run();
        // The loop polls every 10 ms until the engine reports it is finished.
        while (!e.isFinished())
            Thread.sleep(10);
        // Any exception caught inside the engine run is rethrown here, so it fails the test
        // instead of being lost.
        e.throwCaughtExceptionIfPresent();

        assertEquals(expected, finishTimes(e.getKB()));
        assertEquals(full.getCurrentSimTime(), e.t(), 1e-9);
        assertEquals(infos.size(), SnapshotReader.getSnapshots(file).size()); // cut after the one opened, then written on
    }
}
