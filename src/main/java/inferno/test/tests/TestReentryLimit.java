/*
 * Checks over the simulation's intervals that one named agent enters one named room at most once.
 * Each call looks up that agent among the active ones and counts its moves from outside the room
 * to inside it. The time of the second entry is kept for explain, and from that point every call
 * reports failure.
 */
package inferno.test.tests;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/** Fails when the named agent enters the named room again after having left it. */
public class TestReentryLimit implements IIntervalTest {
    private final String d_agentName;
    private final String d_roomName;

    private int d_entries;
    private boolean d_inRoom;
    /**
     * Set only on the step where the count reaches 2, so later entries leave it unchanged.
     */
    private double d_reentryTime;

    public TestReentryLimit(String agentName, String roomName) {
        d_agentName = agentName;
        d_roomName = roomName;
    }

    @Override
    public boolean evalInterval(KB kb) {
        for (OccAgent agent : kb.getActiveAgents()) {
            if (d_agentName.equals(agent.getOcc().name)) {
                ANode node = agent.getOcc().curNode;
                // A door node leaves the in-room flag as it was, so stepping through the room's
                // own door is not counted as leaving.
                if (node != null && node.isDoor()) {
                    break; // passing through a door: still where it was
                }
                boolean inRoom = node != null && d_roomName.equals(node.name);
                // The flag starts false, so an agent that begins inside the room counts that as
                // its first entry: inside, out, then back in makes 2 and fails.
                if (inRoom && !d_inRoom && ++d_entries == 2) {
                    d_reentryTime = kb.getCurrentSimTime();
                }
                d_inRoom = inRoom;
                break;
            }
        }
        return d_entries <= 1;
    }

    @Override
    public String explain() {
        return String.format("%s re-entered %s at %.2f s", d_agentName, d_roomName, d_reentryTime);
    }
}
