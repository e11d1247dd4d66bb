/*
 * Parses a two-room input with three profiles and checks the maxVel each of 26 occupants receives,
 * always in m/s. The profiles are a constant speed given in ft/s, a log-normal given in cm/s with
 * m/s bounds, and a default. The model is only parsed, never run.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestInputs;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Occupant properties drawn from the profiles of the input, in the units the simulator works in. */
class OccProfileSimTest {

    @TempDir
    Path dir;

    @Test
    void speedsComeFromTheProfileInMetresPerSecondAndStayInTheirBounds() throws Exception {
        // OccProfile.MAXVEL holds a distribution index. Profile slow uses distribution 0 and
        // profile spread uses distribution 1, while default gives none.
        StringBuilder s = new StringBuilder("[distributions]\n0: {\"type\":\"cc\",\"val\":\"3.0 ft/s\"}\n"
                + "1: {\"type\":\"logNorm\",\"mean\":\"90.0 cm/s\",\"stDev\":\"40.0 cm/s\",\"min\":\"0.6 m/s\",\"max\":\"1.2 m/s\"}\n"
                + "[profiles]\n0: {\"OccProfile.NAME\":\"slow\",\"OccProfile.MAXVEL\":0}\n"
                + "1: {\"OccProfile.NAME\":\"spread\",\"OccProfile.MAXVEL\":1}\n2: {\"OccProfile.NAME\":\"default\"}\n"
                + "[behaviors]\n0: {\"name\":\"stay\",\"script\":\"wait 1\"}\n[occupants]\n");
        s.append(TestInputs.occ(0, "slow", 0, 0, "1 8 0")).append(TestInputs.occ(1, "default", 2, 0, "3 8 0"));
        // Occupants s2 to s25 use the spread profile on a 2 m grid, for example i = 13 stands at
        // (7, 3).
        for (int i = 2; i < 26; i++)
            s.append(TestInputs.occ(i, "s" + i, 1, 0, (1 + 2 * (i % 10)) + " " + (1 + 2 * (i / 10)) + " 0"));
        KB kb = TestInputs.parse(TestInputs.twoRoomsWith(s.toString()), dir.toFile()).getKB();

        // 3.0 ft/s × 0.3048 gives 0.9144 m/s.
        assertEquals(0.9144, TestInputs.agent(kb, "slow").getOcc().maxVel, 1e-6);
        // A profile without MAXVEL gives 1.19 m/s.
        assertEquals(1.19, TestInputs.agent(kb, "default").getOcc().maxVel, 1e-6);
        assertEquals(26, kb.getAllAgentsEver().size());
        double min = Double.MAX_VALUE, max = 0, sum = 0;
        for (int i = 2; i < 26; i++) {
            double v = TestInputs.agent(kb, "s" + i).getOcc().maxVel;
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += v;
        }
        // The drawn speeds must stay within the 0.6 to 1.2 m/s bounds, with 1e-6 of slack for
        // rounding.
        assertTrue(min >= 0.6 - 1e-6 && max <= 1.2 + 1e-6, min + " .. " + max);
        assertTrue(max - min > 0.1, "drawn, not constant: " + min + " .. " + max);
        // The 90 cm/s mean is 0.9 m/s. The 0.12 tolerance allows for 24 samples and for clipping
        // at the bounds.
        assertEquals(0.9, sum / 24, 0.12); // near the mean given in cm/s
    }
}
