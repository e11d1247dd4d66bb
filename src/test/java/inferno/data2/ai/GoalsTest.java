package inferno.data2.ai;

import static inferno.TestInputs.agent;
import static inferno.TestInputs.occ;
import static inferno.TestInputs.parse;
import static inferno.TestInputs.run;
import static inferno.TestInputs.twoRoomsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import inferno.sim.KB;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Idle goals run by the Engine on occupants that stand still: when each goal is done decides when its occupant leaves. */
@Timeout(120)
class GoalsTest {

    /** The time step (default dt_init). */
    private static final double DT = 0.025;

    /** Each change of goal takes a time step: a few steps of slack. */
    private static final double TOL = 0.15;

    @TempDir
    Path dir;

    /**
     * Builds one behavior and one occupant per script, all with the default profile 0. Occupant i
     * runs behavior i from (2 + i, 5, 0), so no two occupants start at the same spot.
     */
    private KB runBehaviors(String before, String... scripts) throws Throwable {
        StringBuilder s = new StringBuilder(before).append("[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n[behaviors]\n");
        for (int i = 0; i < scripts.length; i++)
            s.append(i).append(": {\"name\":\"b").append(i).append("\",\"script\":\"").append(scripts[i]).append("\"}\n");
        s.append("[occupants]\n");
        for (int i = 0; i < scripts.length; i++)
            s.append(occ(i, "o" + i, 0, i, (2 + i) + " 5 0"));
        return run(parse(twoRoomsWith(s.toString()), dir.toFile()));
    }

    /**
     * The finish time is when the occupant left, here through remove_self.
     */
    private static double finish(KB kb, String name) {
        return agent(kb, name).getFinishTime();
    }

    @Test
    void waitUntilCycleWaitsForItsFirstTimeThenForTheNextInterval() throws Throwable {
        // Distribution 0 is a constant 3 s, used as the first time. Distribution 1 is a constant 4
        // s, used as the interval.
        KB kb = runBehaviors("[distributions]\n0: {\"type\":\"cc\",\"val\":\"3 s\"}\n1: {\"type\":\"cc\",\"val\":\"4 s\"}\n",
                "wait_until IWaitUntilSrc.CYCLE 0 1; remove_self",
                "wait 5; wait_until IWaitUntilSrc.CYCLE 0 1; remove_self");
        // reached in the step at 3 s exactly (the simulated time must not drift), left in the next step
        assertEquals(3.0 + DT, finish(kb, "o0"), DT / 2);
        // o1 is still waiting at 5 s, past the first time of 3 s, so it waits for the next one: 3
        // + 4 = 7 s.
        assertEquals(7.0, finish(kb, "o1"), TOL); // 3 s + one 4 s interval
    }

    @Test
    void counterConditionsHoldWhileTheCounterHasTheirValue() throws Throwable {
        // Counter 0 starts at 0. o0 raises it to 1 at 2 s and to 2 at 3 s, using the two spellings
        // of an increment.
        KB kb = runBehaviors("[counters]\n0: 0\n",
                "wait 2; change_counter 0 + 1; wait 1; change_counter 0 add 1; remove_self",
                "wait_counter 0 == 1; remove_self",
                "wait_counter 0 >= 2; remove_self",
                "wait_counter 0 > 2; remove_self");
        // o1 needs == 1, which holds from 2 s. o2 needs >= 2, which holds from 3 s. The counter
        // never goes past 2.
        assertEquals(2.0, finish(kb, "o1"), TOL);
        assertEquals(3.0, finish(kb, "o2"), TOL);
        assertFalse(agent(kb, "o3").isDone()); // never reached: the run ends when nobody makes progress
    }

    @Test
    void waitUntilAllTaggedEndsWhenTheLastOccupantIsTagged() throws Throwable {
        // All three are tagged at once only from 6 s on: o0 from 2 s, o2 from 4 s, and o1 again
        // from 6 s.
        KB kb = runBehaviors("",
                "wait 2; tag T; wait_until_all_tagged T; remove_self",
                "tag T; wait 1; untag T; wait 5; tag T; wait_until_all_tagged T; remove_self",
                "wait 4; tag T; wait_until_all_tagged T; remove_self");
        for (String name : new String[] { "o0", "o1", "o2" })
            assertEquals(6.0, finish(kb, name), TOL, name); // o1 is untagged from 1 s to 6 s
    }
}
