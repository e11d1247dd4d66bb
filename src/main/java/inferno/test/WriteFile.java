package inferno.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The stored results of a test run: a CSV line per problem. */
public class WriteFile {
    public static final String RESULTS_FILE = "results.csv";

    /** Starts the results file in the folder <i>dir</i>. */
    public static PrintWriter createWriter(String dir) throws IOException {
        PrintWriter writer = new PrintWriter(new File(dir, RESULTS_FILE), StandardCharsets.UTF_8.name());
        writer.println("name,result,status,run time (s),sim time (s),explanation");
        return writer;
    }

    /** Adds the result of <i>test</i>; nothing when results are not stored (<i>writer</i> is null). */
    public static void addResult(Prob test, PrintWriter writer) {
        if (writer == null) {
            return;
        }
        // one println, so results from parallel jobs do not mix
        writer.println(String.format(Locale.ROOT, "%s,%s,%d,%.3f,%.3f,%s", csv(test.getName()),
                test.getStatus() == Prob.STATUS_PASS ? "SUCCESS" : "FAILURE", test.getStatus(),
                test.getRunTime(), test.getSimTime(), csv(test.getExpl())));
    }

    private static String csv(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
