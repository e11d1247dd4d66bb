/*
 * Runs a one-occupant two-room model twice, once without and once with a JavaScript in the [json]
 * custom-scripts section. The script must close doorAB from its update callback and write a log
 * from its exit callback. The run without the script is the baseline that shows the door stays
 * open on its own.
 */
package inferno.sim.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestInputs;
import inferno.sim.KB;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A user script of the input (JavaScript, [json] custom-scripts) acts on the run through the scripting API. */
@Timeout(120)
class ScriptHandlerTest {

    /**
     * After the close, isPhysicallyClosed is true, so "closed at" is logged only once. Together
     * with the single onExit line, the log holds exactly two lines.
     */
    private static final String SCRIPT = String.join("\n",
            "var geom = api.geometry.v1, door = geom.find('doorAB');",
            "var log = api.io.v1.openPrintStream('script_log.txt');",
            "var updates = 0;",
            "api.simctl.v1.onUpdate(function (t) {",
            "  updates++;",
            "  if (t >= 2 && !door.isPhysicallyClosed()) { geom.close(door); log.println('closed at ' + t); }",
            "});",
            "api.simctl.v1.onExit(function () {",
            "  log.println('w1 finished at ' + api.agents.v1.find('w1').getFinishTime() + ' after ' + updates + ' updates');",
            "  log.close();",
            "});");

    @TempDir
    Path dir;

    private KB run(boolean withScript) throws Throwable {
        // The script source goes in base64 of its UTF-8 bytes, in the src_base64 field.
        String json = "{\"custom-scripts\":[{\"src_base64\":\""
                + Base64.getEncoder().encodeToString(SCRIPT.getBytes(StandardCharsets.UTF_8)) + "\"}]}";
        String text = TestInputs.twoRoomsWith((withScript ? "[json]\n" + json + "\n" : "")
                + "[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n[behaviors]\n0: {\"name\":\"b\",\"script\":\"wait 3; remove_self\"}\n"
                + "[occupants]\n" + TestInputs.occ(0, "w1", 0, 0, "5 5 0"));
        return TestInputs.run(TestInputs.parse(text, dir.toFile()));
    }

    @Test
    void scriptClosesADoorAtATimeAndReportsTheRun() throws Throwable {
        // Node 2 is doorAB.
        assertFalse(run(false).getNodes().get(2).isPhysicallyClosed());

        KB kb = run(true);
        assertTrue(kb.getNodes().get(2).isPhysicallyClosed());
        List<String> log = Files.readAllLines(dir.resolve("script_log.txt"));
        assertEquals(2, log.size(), log.toString());
        // The first callback with t ≥ 2 arrives at 2 s exactly, so the step grid lands on 2.0.
        assertEquals(2.0, Double.parseDouble(log.get(0).substring("closed at ".length())), 1e-9);
        // Splitting "w1 finished at X after N updates" on spaces puts X at index 3 and N at index
        // 5.
        String[] last = log.get(1).split(" ");
        assertEquals(TestInputs.agent(kb, "w1").getFinishTime(), Double.parseDouble(last[3]), 1e-9);
        assertEquals(3.0, Double.parseDouble(last[3]), 0.1);
        // onUpdate fires once per step, so N equals the end time divided by dt; 3.0 s at 0.025 s
        // gives 120.
        assertEquals(Math.round(kb.getCurrentSimTime() / kb.getDt()), Long.parseLong(last[5]));
    }
}
