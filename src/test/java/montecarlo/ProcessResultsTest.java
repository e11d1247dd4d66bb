package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessResultsTest {

    @TempDir
    Path dir;

    /** A case as montecarlo.Run writes it, with the summary SummaryWriter writes beside it. */
    private void writeCase(String name, double min, double max, double avg, double sd) throws IOException {
        // Each case is marked by a .pth left empty. The numbers live in the name + _summary.txt
        // file beside it.
        Files.writeString(dir.resolve(name + ".pth"), "");
        // %5.1f gives one decimal, so 10 is written as " 10.0".
        String stats = String.format("  Min:              %5.1f \"occ%n  Max:              %5.1f \"occ%n"
                + "  Average:          %5.1f%n  StdDev:           %5.1f%n%n", min, max, avg, sd);
        Files.writeString(dir.resolve(name + "_summary.txt"), "Simulation summary\n\n"
                + "Completion Times for All Occupants (s):\n" + stats
                + "Travel Distances for All Occupants (m):\n" + stats.replace(".0", ".5"));
    }

    private List<String> csv(String header) throws IOException {
        return Files.readAllLines(dir.resolve(header + ".csv"));
    }

    @Test
    void summarisesEveryCaseAndAll() throws Exception {
        writeCase("a_1", 10, 20, 15, 3);
        writeCase("a_2", 12, 30, 21, 4);

        ProcessResults.main(new String[] { dir.toString() });

        List<String> rows = csv("Completion Times for All Occupants (s)");
        // Each row holds case, min, max, average minus deviation, average plus deviation, average,
        // deviation. Row 1 carries a_1's numbers: 15 - 3 = 12 and 15 + 3 = 18.
        assertTrue(rows.containsAll(List.of("1;10.00;20.00;12.00;18.00;15.00;3.00",
                "2;12.00;30.00;17.00;25.00;21.00;4.00")), rows.toString());
        // ALL: overall min and max, average of the averages, root mean square of the deviations
        assertTrue(rows.contains("ALL;10.00;30.00;14.46;21.54;18.00;3.54"), rows.toString());
        // the distances are the times + 0.5, deviations included (3.5 and 4.5: root mean square 4.03)
        assertTrue(csv("Travel Distances for All Occupants (m)").contains("ALL;10.50;30.50;14.47;22.53;18.50;4.03"));
        String html = Files.readString(dir.resolve("Completion Times for All Occupants (s).html"));
        // The chart row lists max, average minus deviation, average plus deviation, then min: 30,
        // 18 - 3.54, 18 + 3.54, 10. Here 3.54 is the square root of (9 + 16) / 2.
        assertTrue(html.contains("['ALL', 30.00, 14.46, 21.54, 10.00]"), html);
        assertTrue(html.contains("Time (s)"));
    }

    @Test
    void stopsAtTheFirstCaseWithoutSummary() throws Exception {
        writeCase("a", 10, 20, 15, 3);
        // b and c have no summary beside them.
        Files.writeString(dir.resolve("b.pth"), "");
        Files.writeString(dir.resolve("c.pth"), "");

        ProcessResults.main(new String[] { dir.toString() });

        List<String> rows = csv("Completion Times for All Occupants (s)");
        // Case rows start with a number; the ALL row does not.
        long caseRows = rows.stream().filter(r -> r.matches("\\d+;.*")).count();
        // the folder lists its files in no set order: the rows kept are those read before the first missing summary
        assertTrue(caseRows <= 1, rows.toString());
        // The ALL row is written once even when reading stopped early.
        assertEquals(1, rows.stream().filter(r -> r.startsWith("ALL;")).count());
    }
}
