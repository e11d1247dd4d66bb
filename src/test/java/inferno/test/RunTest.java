/*
 * Starts inferno.test.Run in a separate java process, with environment variables naming the source
 * folder, the suite class and where to store results. The suite has three problems: one that
 * passes, one that misses its expected finish time, and one whose input file does not exist. The
 * test checks the exit status, the log lines for each problem, the totals and the rows of the
 * results CSV.
 */
package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.TestInputs;
import inferno.TestProcess;
import inferno.test.tests.TestUtil;

/** The test runner (inferno.test.Run) started as its users start it: a java process with the PTH_TESTS_* variables. */
class RunTest {

    /** ok/ runs to its end; late/ must finish at 1 s (it takes ~15 s); missing.txt does not exist. */
    public static class Suite implements ITestSuite {
        @Override
        public Collection<Prob> getTests() {
            // Each problem appears in the log and CSV under its path without the extension, plus
            // _default.
            List<Prob> probs = new ArrayList<>(TestUtil.folderProbs("ok"));
            // This problem is expected to finish at 1.0 s, but the two-room model takes far
            // longer, so it fails its final check.
            probs.add(TestUtil.newTimedTest("late/two_rooms.txt", 60, 1.0));
            probs.add(new Prob("missing.txt", 60, Tweaks.NONE));
            return probs;
        }
    }

    @TempDir
    Path dir;

    @Test
    void reportsEachProblemAndTheTotals() throws Exception {
        // Both folders get the same two-room input; only the suite's expectations for them differ.
        for (String folder : new String[] { "ok", "late" }) {
            Files.createDirectories(dir.resolve(folder));
            Files.writeString(dir.resolve(folder + "/two_rooms.txt"), TestInputs.twoRooms());
        }
        // The suite is named by its class name so that the child process can load it.
        TestProcess p = TestProcess.run(Map.of("PTH_TESTS_SOURCE_DIR", dir.toString(), "PTH_TESTS_TESTSUITE", Suite.class.getName(),
                "PTH_TESTS_STORE", "true", "PTH_TESTS_STORE_LOCATION", dir.resolve("out").toString()), Run.class);
        String log = p.log;

        // Exit statuses are taken modulo 256, so -1 shows as 255.
        assertEquals(255, p.exitValue, log); // System.exit(-1): a test failed
        assertTrue(log.contains("SUCCESS -- ok/two_rooms_default"), log);
        assertTrue(log.contains("FAILURE -- late/two_rooms_default"), log);
        // The failure detail gives the actual finish time to two decimals against the expected
        // 1.00 s.
        assertTrue(log.matches("(?s).*\tfinished at \\d+\\.\\d\\d s, expected 1\\.00 s.*"), log);
        assertTrue(log.contains("FAILURE -- missing_default"), log);
        assertTrue(log.contains("\t[Unable to start test] error loading missing.txt"), log);
        assertTrue(log.contains("1/3 SUCCESSFUL tests."), log);
        assertTrue(log.contains("2 FAILED tests."), log);

        List<String> csv = Files.readAllLines(dir.resolve("out/" + WriteFile.RESULTS_FILE));
        // The file has one more line than the three problems.
        assertEquals(4, csv.size(), csv.toString());
        // Each row starts with the quoted name, the status word and the status code. The passing
        // row has code 0 and ends with an empty quoted field.
        assertTrue(csv.stream().anyMatch(l -> l.startsWith("\"ok/two_rooms_default\",SUCCESS,0,") && l.endsWith(",\"\"")), csv.toString());
        assertTrue(csv.stream().anyMatch(l -> l.startsWith("\"late/two_rooms_default\",FAILURE," + Prob.STATUS_FAILFINALTEST + ",")), csv.toString());
        assertTrue(csv.stream().anyMatch(l -> l.startsWith("\"missing_default\",FAILURE," + Prob.STATUS_NOSTART + ",")
                && l.contains("[Unable to start test]")), csv.toString());
        // the simulator's outputs are beside the input
        assertTrue(Files.exists(dir.resolve("ok/two_rooms_summary.txt")));
    }
}
