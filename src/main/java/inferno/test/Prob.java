/*
 * Runs one simulation regression case. It finds the input file, builds a KB from it, starts an
 * Engine, and waits until the engine finishes or the wall-clock limit passes. It then grades the
 * result with interval tests and final tests. Interval tests also run during the simulation
 * through a timed callback with a 0.1 period. runImpl and the test loops set d_status, and run's
 * finally block turns that status into the explanation, logs it and clears the test arrays. Set
 * the tests with the chained setters before calling run, then read getStatus, getExpl, getSimTime
 * and getRunTime.
 */
package inferno.test;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.tests.IFinalTest;
import inferno.test.tests.IIntervalTest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import merlin.MerlinApp;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

public class Prob implements Runnable {

    /**
     * Root directory used only when the SOURCE_DIR environment variable is absent or empty.
     */
    public static final String INPUT_FILE_ROOT = "\\\\files.example\\share\\Projects\\Pathfinder\\NightlyTestInputFiles";

    /**
     * Outcome codes for d_status. Any value not listed here, such as the initial -1, is explained
     * as "Unknown error".
     */
    public static final int STATUS_PASS = 0;
    public static final int STATUS_FAILINTERVALTEST = 1;
    public static final int STATUS_FAILFINALTEST = 2;
    public static final int STATUS_NOSTART = 3;
    public static final int STATUS_FAIL_RUNTIME = 4;
    public static final int STATUS_FAILINT = 5;
    public static final int STATUS_FAIL_SIMTIME = 6;

    private static final Logger LOGGER = Logger.getLogger(Prob.class.getName());

    private final String d_name;
    private TeciProps d_prefs;

    private String d_inputFile;
    private String d_expl;
    private long d_timeLimit;

    /**
     * Holds -1 until runImpl, a test loop, or run's exception handler sets it.
     */
    private int d_status;
    private IIntervalTest d_lastIntervalTest;
    private IFinalTest d_lastFinalTest;

    /**
     * Wall-clock milliseconds from just after e.run() returns until polling stops; it stays unset
     * if an interval test failed during the run.
     */
    private long d_runTime;
    private double d_simTime;

    private Tweaks.ITweak d_tweaks;

    private IIntervalTest[] d_intervalTests;
    private IFinalTest[] d_finalTests;

    /**
     * Takes the name from the first element that FilenameManager.splitFilename returns for the
     * input file.
     */
    public Prob(String inputFile, long timeLimitSeconds, Tweaks.ITweak tweaks) {
        this(getNameFromFile(inputFile), inputFile, timeLimitSeconds, tweaks);
    }

    public Prob(String name, String inputFile, long timeLimitSeconds, Tweaks.ITweak tweaks) {
        this.d_name = getName(name, tweaks);

        try {
            this.d_prefs = MerlinApp.loadAppPreferences();
        }
        catch (IOException e) {
            LOGGER.log(Level.INFO, "Application preferences not found, using defaults.");
            this.d_prefs = new TeciProps();
        }

        d_inputFile = inputFile;
        d_timeLimit = timeLimitSeconds;
        d_status = -1;
        d_lastIntervalTest = null;
        d_lastFinalTest = null;
        d_intervalTests = new IIntervalTest[0];
        d_finalTests = new IFinalTest[0];

        d_tweaks = tweaks;

        setExpl("");
    }

    public long getTimeLimit() {
        return d_timeLimit;
    }

    public TeciProps getPrefs() {
        return d_prefs;
    }

    public String getName() {
        return d_name;
    }

    private static String getNameFromFile(String inputFile) {
        return FilenameManager.splitFilename(inputFile)[0];
    }

    /**
     * Adds "_" unless the name already ends in a space, then appends the tweak's text. With a
     * tweak whose toString is "T", "case" becomes "case_T" and "case " becomes "case T".
     */
    private static String getName(String name, Tweaks.ITweak tweaks) {
        if( !name.endsWith(" ")) {
            name += "_";
        }
        return name + tweaks.toString();
    }

    public void setPrefs(TeciProps prefs) {
        this.d_prefs = prefs;
    }

    public int getStatus() {
        return d_status;
    }

    private IIntervalTest getLastIntervalTest() {
        return d_lastIntervalTest;
    }

    private IFinalTest getLastFinalTest() {
        return d_lastFinalTest;
    }

    /**
     * Stores the varargs array itself; cleanup replaces it after each run, so set the tests again
     * before the next run.
     */
    public Prob setIntervalTests(IIntervalTest... tests) {
        d_intervalTests = tests;
        return this;
    }

    public Prob setFinalTests(IFinalTest... tests) {
        d_finalTests = tests;
        return this;
    }

    @Override
    public void run() {
        // Installs a default handler only if none exists, so a failure on any engine thread is
        // captured and the polling loop can rethrow it; the finally block removes the handler
        // again.
        boolean uncaughtExceptionHandlerSet = false;
        AtomicReference<Throwable> caughtException = new AtomicReference<>();
        if(Thread.getDefaultUncaughtExceptionHandler()==null) {
            uncaughtExceptionHandlerSet = true;
            Thread.setDefaultUncaughtExceptionHandler(   (thread,error) -> {
                // compareAndSet keeps only the first uncaught throwable; later ones are dropped.
                caughtException.compareAndSet(null, error);
            });
        }

        try {
            LOGGER.info(String.format("running %s", d_name));
            runImpl(caughtException);
        }
        catch (Throwable e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            d_status = STATUS_FAILINT;
            setExpl(String.format("exception thrown - %s: %s", e.getClass().getSimpleName(), e.getLocalizedMessage()));
        }
        finally {
            if(uncaughtExceptionHandlerSet) {
                Thread.setDefaultUncaughtExceptionHandler(null);
            }
            // Must run before cleanup, because the explanation reads the last failing test.
            updateExplanation();
            printStatus();
            cleanup();
        }
    }

    private void printStatus() {
        String testStatus = (d_status == STATUS_PASS ? "SUCCESS" : "FAILURE");
        LOGGER.log(Level.INFO,String.format("%s -- %s",testStatus,getName()));
        if (d_status != STATUS_PASS) {
            LOGGER.log(Level.INFO,String.format("\t%s",getExpl()));
        }
    }

    /**
     * Interval and final failures take their text from the test that failed. NOSTART and FAILINT
     * prefix the message already stored by the code that set the status.
     */
    private void updateExplanation() {
        switch (getStatus()) {
            case STATUS_PASS:
                setExpl("");
                break;

            case STATUS_FAILINTERVALTEST:
                setExpl(getLastIntervalTest().explain());
                break;

            case STATUS_FAILFINALTEST:
                setExpl(getLastFinalTest().explain());
                break;

            case STATUS_NOSTART:
                setExpl("[Unable to start test] " + getExpl());
                break;

            case STATUS_FAIL_RUNTIME:
                setExpl("Run time exceeded");
                break;

            case STATUS_FAILINT:
                setExpl("[Test interrupted] " + getExpl());
                break;

            case STATUS_FAIL_SIMTIME:
                setExpl("Sim time exceeded");
                break;

            default:
                setExpl("Unknown error");
                break;
        }

    }

    /**
     * Empties the test arrays so a later run without new setters evaluates no tests.
     */
    private void cleanup() {
        d_intervalTests = new IIntervalTest[0];
        d_lastFinalTest = null;
        d_finalTests = new IFinalTest[0];
        d_lastFinalTest = null;
    }
    
    /**
     * Builds the URL either from INPUT_FILE_ROOT or from the directory that EnvUtil resolves for
     * SOURCE_DIR. Any conversion failure is wrapped as a RuntimeException around a
     * FileNotFoundException that carries the path.
     */
    private URL getInputFileURL() {
        String srcProp = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
        if(srcProp.isEmpty()) {
            File f = new File(INPUT_FILE_ROOT + File.separator + d_inputFile);
            try {
                return f.toURI().toURL();
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
                throw new RuntimeException(new FileNotFoundException(f.getPath()));
            }
        } else {
            File srcDir = EnvUtil.getDir(TestPrefs.SOURCE_DIR);
            File inputFile = new File(srcDir, d_inputFile);
            try {
                return inputFile.toURI().toURL();
            } catch (Exception e) {
                throw new RuntimeException(new FileNotFoundException(inputFile.getAbsolutePath()));
            }
        }
    }

    private void runImpl(AtomicReference<Throwable> caughtException) throws Throwable {
        final KB kb;
        final Engine e;
        final URL urlInputFile = getInputFileURL();

        // A load failure sets STATUS_NOSTART and returns before any engine exists.
        try {
            kb = loadKB(urlInputFile, d_tweaks, d_name);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "error loading: " + d_inputFile);
            LOGGER.log(Level.SEVERE, t.toString(), t);
            d_status = STATUS_NOSTART;
            setExpl("error loading " + d_inputFile + " - " + t.getMessage());
            return;
        }

        Param p = kb.getParams();

        // The native libraries are loaded only when the parameters ask for visualization.
        if (p.show_vis) {
            System.loadLibrary("FreeImage");
            System.loadLibrary("Pathfinder_jni");
        }

        try {
            e = new Engine(d_prefs, kb, p, new TimeAccum());
        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, fnfe.toString(), fnfe);
            d_status = STATUS_NOSTART;
            setExpl("error loading " + d_inputFile + " - "
                    + fnfe.getClass().getName()
                    + ": " + fnfe.getMessage());
            return;
        }

        AtomicBoolean intervalTestFail = new AtomicBoolean(false);

        // Once the engine has finished, the callback does nothing. On the first failing interval
        // test it cancels the engine and raises the flag. runIntervalTests has already set
        // STATUS_FAILINTERVALTEST.
        e.setTimedCallback(0.1, new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (!e.isFinished()) {
                        if (!runIntervalTests(kb, d_intervalTests)) {
                            e.cancel();
                            intervalTestFail.set(true);
                        }
                    }
                }
            }
        });

        e.run();

        // The clock starts after e.run() returns; the loop below then waits for isFinished.
        long tStart = System.currentTimeMillis();
        // For example, a 60-second limit gives tMax = tStart + 60000 ms.
        long tMax = tStart + d_timeLimit * 1000;

        // Polls every 100 ms. An exception captured by the default handler cancels the engine and
        // is rethrown to run, which records STATUS_FAILINT.
        while (!e.isFinished() && (System.currentTimeMillis() < tMax)) {
            if(caughtException.get()!=null) {
                e.cancel();
                throw caughtException.get();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                LOGGER.log(Level.SEVERE, ie.toString(), ie);
            }
        }
        // Rethrows any exception the engine itself captured, with the same outcome as above.
        e.throwCaughtExceptionIfPresent();

        // Returns early so the interval-test status and its explanation are kept.
        if (intervalTestFail.get()) {
            return;
        }

        d_runTime = System.currentTimeMillis() - tStart;

        // A pass requires a finished engine whose current sim time is within max_time by
        // theUtil.le with tolerance 1e-6 + dt_init, or a max_time of 0.
        if (e.isFinished() && (theUtil.le(kb.getCurrentSimTime(), kb.getParams().max_time, 1e-6 + kb.getParams().dt_init)
                    || (kb.getParams().max_time == 0)) ) {
            d_simTime = kb.getCurrentSimTime();

            // Interval tests run once more on the final state, and final tests run only if all of
            // them pass. Any failure keeps the status its loop set.
            if (runIntervalTests(kb, d_intervalTests) && runFinalTests(kb, d_finalTests)) {
                d_status = STATUS_PASS;
            }
        } else {
            // If sim time is still below max_time, the wall-clock limit ended the run. Otherwise
            // the simulation overran max_time, or finished beyond the tolerance.
            if (kb.getCurrentSimTime() < kb.getParams().max_time) {
                e.cancel();
                d_status = STATUS_FAIL_RUNTIME;
            } else {
                e.cancel();
                d_status = STATUS_FAIL_SIMTIME;
            }
        }
    }

    /**
     * A zip must hold exactly one entry, and that entry's name selects the parser. Any other file
     * is streamed directly, with the URL path as its name.
     */
    private static KB loadKB(URL urlInputFile, Tweaks.ITweak tweaks, String outName) throws Throwable {
        LOGGER.fine(String.format("loadKB() urlInputFile=%s tweaks=%s outName=%s",urlInputFile,tweaks,outName));
        // The extension is the second element of splitFilename, trimmed.
        String fileType = FilenameManager.splitFilename(urlInputFile.getFile())[1].trim();
        if (fileType.equals("zip")) {
            try(ZipFile zfile = new ZipFile(Paths.get(urlInputFile.toURI()).toFile())) {
                if(zfile.size()==1) {
                    ZipEntry entry = zfile.entries().nextElement();
                    try(InputStream in = zfile.getInputStream(entry)) {
                        return loadKB(in, urlInputFile, entry.getName(), outName, tweaks);
                    }
                } else {
                    throw new IOException(String.format("Expected \"%s\" to have exactly one entry; found %d entries.",urlInputFile.toString(),zfile.size()));
                }
            }
        }

        try(InputStream in = urlInputFile.openStream()) {
            return loadKB(in, urlInputFile, urlInputFile.getPath(), outName, tweaks);
        }
    }

    /**
     * Chooses a parser by the extension of inName; any type other than txt or pth returns null.
     */
    private static KB loadKB(InputStream inStream, URL urlInputFile, String inName, String outName, Tweaks.ITweak tweaks) throws Throwable {
        String fileType = FilenameManager.splitFilename(inName)[1].trim();

        switch (fileType) {
            case "txt":
                ParseTxt parser = null;
                try {
                    // BUILD KB
                    parser = new ParseTxt(inStream, new File(urlInputFile.getPath()).getParentFile(), inName, tweaks);
                    parser.run();
                    return parser.getKB();
                } catch (Throwable t) {
                    if(parser!=null) {
                        throw new IOException("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
                    } else {
                        throw t;
                    }
                }
            case "pth":
                // pth outputs go under STORE_LOCATION in a "results" subfolder, or in a fixed
                // label folder when STORE_INCLUDE_VERSION is set.
                File outDir = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
                String resultsName = "results";
                if (EnvUtil.get(TestPrefs.STORE_INCLUDE_VERSION).booleanValue()) {
                    resultsName = "2022.1.0413";
                }
                outDir = new File(outDir, resultsName);
                Path path = Paths.get(urlInputFile.toURI());
                // Copies the input next to the outputs for this name. A copy error is logged and
                // loading continues.
                if (EnvUtil.get(TestPrefs.COPY_INPUT_FILE).booleanValue()) {
                    File parentDir = new File(outDir, outName).getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                        try {
                            Path srcPath = path;
                            Path dstPath = parentDir.toPath().resolve(srcPath.getFileName());
                            Files.copy(srcPath, dstPath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, e.toString(), e);
                        }
                    }
                }
                // Builds an option bitmask: defaults are always upgraded, and vis preparation is
                // OR-ed in on request.
                int options = ParsePth.OPT_UPGRADE_DEFAULTS;
                if(EnvUtil.get(TestPrefs.MAKE_VIS_FILES).booleanValue()) {
                    options |= ParsePth.OPT_PREPARE_VIS;
                }
                KB kb = ParsePth.load(inStream, outDir, outName, tweaks, options);
                // The KB is initialised before it is returned to runImpl.
                kb.init();
                return kb;
            default:
                return null;
        }
    }

    /**
     * Stops at the first failing test; d_lastIntervalTest records it for updateExplanation.
     */
    private boolean runIntervalTests(KB kb, IIntervalTest[] tests) {
        for (IIntervalTest test : tests) {
            d_lastIntervalTest = test;
            if (!test.evalInterval(kb)) {
                d_status = STATUS_FAILINTERVALTEST;
                return false;
            }
        }

        return true;
    }

    /**
     * Works like runIntervalTests, but stores d_lastFinalTest and sets STATUS_FAILFINALTEST.
     */
    private boolean runFinalTests(KB kb, IFinalTest[] tests) {
        for (IFinalTest test : tests) {
            d_lastFinalTest = test;
            if (!test.evalFinal(kb)) {
                d_status = STATUS_FAILFINALTEST;
                return false;
            }
        }

        return true;
    }

    public void setExpl(String d_expl) {
        this.d_expl = d_expl;
    }

    public String getExpl() {
        return d_expl;
    }

    public double getSimTime() {
        return d_simTime;
    }

    /**
     * Returns seconds. A runtime failure reports the configured limit, and any other status
     * converts the measured milliseconds, so 2500 becomes 2.5.
     */
    public double getRunTime() {
        if (d_status == STATUS_FAIL_RUNTIME) {
            return d_timeLimit;
        }
        else {
            return d_runTime / 1000.0;
        }
    }

    @Override
    public String toString() {
        return String.format("Prob[name=%s]",getName());
    }
}
