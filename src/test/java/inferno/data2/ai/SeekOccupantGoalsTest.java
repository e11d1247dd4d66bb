package inferno.data2.ai;

import static inferno.TestInputs.agent;
import static inferno.TestInputs.occ;
import static inferno.TestInputs.parse;
import static inferno.TestInputs.run;
import static inferno.TestInputs.threeRoomsWith;
import static inferno.TestInputs.twoRoomsWith;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Goals that seek another occupant, run by the Engine on the two-room and three-room models: they follow where it is now. */
@Timeout(120)
class SeekOccupantGoalsTest {

    @TempDir
    Path dir;

    /** The target walks to the top of roomA and stands there: the follower goes where it stands, not where it was. */
    @Test
    void gotoOccupantReachesTheOccupantWhereItStands() throws Throwable {
        // The follower waits 1 s so the target is already walking. The target then stands at (8,
        // 9) for 30 s.
        KB kb = run(parse(twoRoomsWith("[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n[behaviors]\n"
                + "0: {\"name\":\"follow\",\"script\":\"wait 1; goto occupant 1 1; remove_self\"}\n"
                + "1: {\"name\":\"walk\",\"script\":\"goto point (8 9 0) 0.3; wait 30; remove_self\"}\n[occupants]\n"
                + occ(0, "follower", 0, 0, "2 2 0") + occ(1, "target", 0, 1, "8 5 0")), dir.toFile()));
        OccAgent follower = agent(kb, "follower"), target = agent(kb, "target");
        // Finishing before 20 s shows the goal ended while the target was still standing there.
        assertTrue(follower.getFinishTime() < 20, "follower done at " + follower.getFinishTime());
        assertTrue(follower.getPos().distance(target.getPos()) < 1.5, follower.getPos() + " far from " + target.getPos());
    }

    /** The target waits two rooms away from the follower (hallW, the follower in hallE): the follower walks to it, then on to the exit. */
    @Test
    void gotoOccupantTwoRoomsAwayReachesItThenGoesOn() throws Throwable {
        // The target stays at x = 3 for 60 s, so the follower has to reach it there.
        KB kb = run(parse(threeRoomsWith("[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n[behaviors]\n"
                + "0: {\"name\":\"follow\",\"script\":\"goto occupant 1 1; goto exit 5\"}\n"
                + "1: {\"name\":\"wait\",\"script\":\"wait 60; goto exit 5\"}\n[occupants]\n"
                + occ(0, "follower", 0, 0, "27 5 0") + occ(1, "target", 0, 1, "3 5 0")), dir.toFile()));
        OccAgent follower = agent(kb, "follower");
        // Exiting before 60 s shows the follower did not wait for the target to leave first.
        assertTrue(follower.hasExited() && follower.getFinishTime() < 60, "follower at " + follower.getPos() + " at " + follower.getFinishTime());
        // from x = 27 to about 1 m from the target at x = 3, and back to the exit at x = 30
        assertTrue(follower.getOcc().totalDistanceMeters > 45, "follower walked " + follower.getOcc().totalDistanceMeters);
    }

    /** An assistant of team 0 fetches each client waiting in roomA in turn and leads it out, then leaves itself. */
    @Test
    void anAssistantLeadsBothClientsOutThenExits() throws Throwable {
        // Team 0 has one assistant, helper (behavior 0), and two clients, c1 and c2 (behavior 1),
        // all in roomA.
        KB kb = run(parse(twoRoomsWith("[assisted-evac-teams]\n0: goals=NA,name=team0\n[profiles]\n0: {\"OccProfile.NAME\":\"default\"}\n"
                + "[behaviors]\n0: {\"name\":\"assistant\",\"script\":\"assist 0; goto exit 3\"}\n"
                + "1: {\"name\":\"client\",\"script\":\"get_assistance 0; goto exit 3\"}\n[occupants]\n"
                + occ(0, "c1", 0, 1, "3 3 0") + occ(1, "c2", 0, 1, "3 7 0") + occ(2, "helper", 0, 0, "7 5 0")), dir.toFile()));
        double last = 0;
        // getAllAgentsEver includes agents that have already exited, so every occupant is checked.
        for (OccAgent a : kb.getAllAgentsEver()) {
            assertTrue(a.hasExited(), a.getName() + " at " + a.getPos());
            last = Math.max(last, a.getFinishTime());
        }
        // the clients leave one after the other, each led by the helper; the helper leaves last
        assertTrue(agent(kb, "helper").getFinishTime() == last, "helper " + agent(kb, "helper").getFinishTime());
        // Staying under max_time shows the run ended because everyone left, not because time ran
        // out.
        assertTrue(last < kb.getParams().max_time, "all out at " + last);
    }
}
