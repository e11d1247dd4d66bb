package inferno;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

/** A program's main class run in a java process of its own (mains call System.exit), with the tests' class path. */
public final class TestProcess {
    public final int exitValue;
    /** Standard output and error. */
    public final String log;

    private TestProcess(int exitValue, String log) {
        this.exitValue = exitValue;
        this.log = log;
    }

    /**
     * Runs main in a separate JVM with the tests' class path, sends it the given env and args, and
     * waits at most 120 s for it to exit.
     */
    public static TestProcess run(Map<String, String> env, Class<?> main, String... args) throws Exception {
        // the launcher's own class loader (console launcher) or java.class.path (surefire)
        StringJoiner cp = new StringJoiner(File.pathSeparator);
        cp.add(System.getProperty("java.class.path"));
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader l) {
            for (URL u : l.getURLs()) {
                // toURI before Paths.get decodes escaped characters such as %20, so paths with
                // spaces survive.
                cp.add(Paths.get(u.toURI()).toString());
            }
        }
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.toString(), main.getName()));
        cmd.addAll(List.of(args));
        // Merging standard error into standard output means one read drains both streams, and
        // neither pipe fills up unread.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        // The output is read before waiting. A child that fills an unread pipe would block and
        // never exit. readAllBytes returns only at end of stream.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("did not end: " + log);
        }
        return new TestProcess(p.exitValue(), log);
    }
}
