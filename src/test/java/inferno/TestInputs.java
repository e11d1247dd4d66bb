package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Simulator inputs for the tests: the shared two-room and three-room models (two_rooms.txt, three_rooms.txt), parsed and run as the programs do. */
public final class TestInputs {

    private TestInputs() {
    }

    public static String twoRooms() throws IOException {
        return resource("two_rooms.txt");
    }

    private static String resource(String name) throws IOException {
        // The name is resolved against this class's package; a missing resource gives null and
        // readAllBytes then throws NullPointerException.
        try (InputStream in = TestInputs.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The two-room geometry with the given sections in place of its profiles, behaviors and occupants. */
    public static String twoRoomsWith(String sections) throws IOException {
        return with(twoRooms(), sections);
    }

    /** The three-room geometry with the given sections in place of its profiles, behaviors and occupants. */
    public static String threeRoomsWith(String sections) throws IOException {
        return with(resource("three_rooms.txt"), sections);
    }

    private static String with(String model, String sections) {
        // Everything from "[profiles]" on is dropped, so the sections must supply all the later
        // ones; a model without "[profiles]" makes indexOf give -1 and substring throw.
        return model.substring(0, model.indexOf("[profiles]")) + sections;
    }

    /** An [occupants] line as the model writer writes it (with a scattered random seed, as the writer's are). */
    public static String occ(int ix, String name, int profile, int behavior, String loc) {
        // The seed wraps in long arithmetic: ix 0 gives the constant itself, ix 1 twice it modulo
        // 2^64. %n writes the platform line separator.
        return String.format("%d: {\"profile\":%d,\"behavior\":%d,\"name\":\"%s\",\"loc\":\"%s\",\"rseed\":%d,"
                + "\"OccProfile.REAC_TIME\":0.33,\"OccProfile.DIST_TRAVELLED_DOUBLE_DIST\":35.0}%n", ix, profile, behavior, name, loc, (ix + 1) * 0x9E3779B97F4A7C15L);
    }

    /** Parses the text as the input file model.txt of dir (the outputs go to dir). */
    public static SimpleParser parse(String text, File dir) throws Exception {
        SimpleParser p = new SimpleParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), dir, "model.txt");
        p.run();
        return p;
    }

    /** Runs the parsed model to its end. */
    public static KB run(SimpleParser p) throws Throwable {
        Engine e = new Engine(null, p.getKB(), p.getParam(), new TimeAccum());
        e.run();
        // Polls every 10 ms; a run that never finishes blocks the test. Exceptions from the run
        // are rethrown only once it has ended.
        while (!e.isFinished())
            Thread.sleep(10);
        e.throwCaughtExceptionIfPresent();
        return p.getKB();
    }

    public static OccAgent agent(KB kb, String name) {
        // Includes occupants that have left the model; the first with the name wins, and an
        // unknown name throws NoSuchElementException.
        return kb.getAllAgentsEver().stream().filter(a -> a.getName().equals(name)).findFirst().orElseThrow();
    }
}
