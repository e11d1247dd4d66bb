/*
 * Runs every problem of a configured test suite in parallel and turns the outcome into a process
 * exit status. main installs a compact log formatter for the root logger, handing TeciLogging both
 * console streams and two levels, then builds the application and calls run. run sizes a fixed
 * thread pool from the "ntests" system property and optionally opens one result writer shared by
 * all jobs. It submits each test, waits for every job, then logs pass and fail counts and elapsed
 * time. It exits with -1 when any test did not pass.
 */
package inferno.test;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.gui.Application;
import thunderheadeng.io.TeciLogging;

public class Run extends Application {

    private static final Logger LOGGER = Logger.getLogger(Run.class.getName());

    public static void main(String[] args) throws Throwable {
        Formatter fmt = new SimpleFormatter() {
            // Pads the thread ID to width 3 and left-aligns the level in width 7, e.g. "[ 12]
            // [INFO   ] msg".
            private static final String format = "[%3s] [%-7s] %s %n";

            @Override
            public synchronized String format(LogRecord lr) {
                // Uses the raw message without parameter substitution, so callers format text
                // beforehand, as run does with String.format.
                return String.format(format,
                        lr.getThreadID(),
                        lr.getLevel().getLocalizedName(),
                        lr.getMessage());
            }
        };
        TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.CONFIG, Level.WARNING
                , fmt, System.out, System.err);
        Run app = new Run(args);
        app.run();
    }

    public Run(String[] args) {
        super("Pathfinder Tests", args, 0);
    }

    @Override
    protected void loadLibraries() {

    }

    @Override
    public boolean isInstallFolder(File folder) {
        // Reaches 2 only when the folder holds one of the listed result executables and also an
        // entry named lib, both matched ignoring case.
        int found = 0;
        if(Stream.of(folder.listFiles()).anyMatch(f ->{
            return f.getName().equalsIgnoreCase("PathfinderResults.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe");
        })) {
            found++;
        }
        if(Stream.of(folder.listFiles()).anyMatch(f ->{
            return f.getName().equalsIgnoreCase("lib");
        })) {
            found++;
        }
        return found==2;
    }

    @Override
    public void run() throws Exception {
        long tI = System.currentTimeMillis();

        // Sets the pool size, not the number of tests; every test in the suite still runs.
        int nProcs = getNumTests();

        PrintWriter resultWriter = null;

        if (EnvUtil.get(TestPrefs.STORE).booleanValue()) {
            File outputf = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
            outputf.mkdir();
            resultWriter = WriteFile.createWriter(outputf.getCanonicalPath());
        }

        ExecutorService jobs = Executors.newFixedThreadPool(nProcs);
        Collection<Prob> tests = getTests();
        for (Prob test : tests) {
            // resultWriter is reassigned above, so the lambda cannot capture it; this effectively
            // final copy can be captured.
            PrintWriter writer = resultWriter;
            jobs.submit(() -> {
                test.run();
                WriteFile.addResult(test, writer);
                if (writer != null) {
                    writer.flush();
                }
                // Runs after each test finishes.
                System.gc();
            });
        }
        jobs.shutdown();
        // Waits in effect without limit, so the writer is closed and failures are counted only
        // after every job has finished.
        jobs.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

        if (resultWriter != null) {
            resultWriter.close();
        }
        
        System.out.flush();

        List<Prob> testFailures = getTestFailures(tests);

        LOGGER.log(Level.INFO, String.format("%d/%d SUCCESSFUL tests.",tests.size() - testFailures.size(),tests.size()));
        LOGGER.log(Level.INFO, String.format("%d FAILED tests.",testFailures.size()));

        long tF = System.currentTimeMillis();
        long deltaT = tF - tI;
        // Splits elapsed milliseconds into whole units, e.g. 3,723,000 ms gives 1 hour, then
        // 123,000 ms left gives 2 minutes, then 3,000 ms gives 3 seconds.
        int hours = (int) (deltaT / (1000 * 60 * 60));
        int minutes = (int) ((deltaT - (hours * 1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) ((deltaT - (hours * 1000 * 60 * 60) - (minutes * 1000 * 60)) / 1000);
        LOGGER.log(Level.INFO, String.format("Runtime: %d hours %d minutes %d seconds",hours,minutes,seconds));

        // Any failure gives -1, otherwise 0, so callers of the process can detect a failing run.
        int exitStatus = (testFailures.size()>0 ? -1 : 0);
        System.exit(exitStatus);
    }

    private static int getNumTests() {
        // Defaults to 1; a non-numeric property is logged as SEVERE and leaves 1, and values below
        // 1 make newFixedThreadPool throw IllegalArgumentException.
        int nTests = 1;
        String nTestsStr = System.getProperty("ntests", Integer.toString(nTests));
        try {
            nTests = Integer.parseInt(nTestsStr);
        } catch (NumberFormatException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
        return nTests;
    }

    private static Collection<Prob> getTests() {
        return EnvUtil.get(TestPrefs.TESTSUITE).getTests();
    }

    private static List<Prob> getTestFailures(Collection<Prob> tests) {
        // Counts any status other than STATUS_PASS as a failure, not just an explicit fail status.
        return tests.stream()
                .filter(test -> test.getStatus() != Prob.STATUS_PASS)
                .collect(Collectors.toList());
    }
}
