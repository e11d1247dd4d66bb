package inferno.test.tests;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import inferno.sim.KB;
import inferno.sim.Param;
import inferno.test.EnvUtil;
import inferno.test.Prob;
import inferno.test.TestPrefs;
import inferno.test.Tweaks;
import thunderheadeng.io.FilenameManager;

/** Builds the problems of the test suites. */
public class TestUtil {
    private static final Logger LOGGER = Logger.getLogger(TestUtil.class.getName());

    /** Run time limit of a folder's problems, which have no expected results of their own. */
    private static final long FOLDER_TIME_LIMIT = 600;
    /** Expected times are given to 0.01 s. */
    private static final double TIME_TOL = 0.01;
    private static final List<String> INPUT_TYPES = Arrays.asList("txt", "pth", "zip");

    /** A problem (run as saved) that must finish at <i>expectedTime</i> s of sim time. */
    public static Prob newTimedTest(String inputFile, long timeLimitSeconds, double expectedTime) {
        return new Prob(inputFile, timeLimitSeconds, Tweaks.NONE).setFinalTests(new FinalTime(expectedTime));
    }

    /** A problem run in SFPE mode that must finish at <i>expectedTime</i> s of sim time. */
    public static Prob newTimedTestSFPE(String inputFile, long timeLimitSeconds, double expectedTime) {
        return new Prob(inputFile, timeLimitSeconds, Tweaks.SFPE_MODE).setFinalTests(new FinalTime(expectedTime));
    }

    /** A problem for each input (txt, pth or zip) under <i>folder</i> of the source folder; each must run to its end. */
    public static List<Prob> folderProbs(String folder) {
        String srcProp = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
        // the same root as Prob resolves the inputs against
        Path root = (srcProp.isEmpty() ? new File(Prob.INPUT_FILE_ROOT) : EnvUtil.getDir(TestPrefs.SOURCE_DIR)).toPath();
        Path dir = root.resolve(folder);
        if (!Files.isDirectory(dir)) {
            LOGGER.warning(String.format("no inputs: %s is not a folder", dir));
            return Collections.emptyList();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> inputs = files.filter(Files::isRegularFile)
                    .filter(f -> INPUT_TYPES.contains(FilenameManager.splitFilename(f.getFileName().toString())[1]))
                    .collect(Collectors.toList());
            // the text files a run writes beside its input are not inputs of the next run
            Set<String> outputs = new HashSet<>();
            for (Path f : inputs) {
                Param p = new Param(f.toString(), null);
                outputs.addAll(Arrays.asList(p.out_summary, p.out_performance));
            }
            return inputs.stream().filter(f -> !outputs.contains(f.toString()))
                    .map(f -> root.relativize(f).toString().replace(File.separatorChar, '/'))
                    .sorted()
                    .map(f -> new Prob(f, FOLDER_TIME_LIMIT, Tweaks.NONE))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static class FinalTime implements IFinalTest {
        private final double d_expected;
        private double d_actual;

        FinalTime(double expected) {
            d_expected = expected;
        }

        @Override
        public boolean evalFinal(KB kb) {
            d_actual = kb.getCurrentSimTime();
            return Math.abs(d_actual - d_expected) <= TIME_TOL;
        }

        @Override
        public String explain() {
            return String.format("finished at %.2f s, expected %.2f s", d_actual, d_expected);
        }
    }
}
