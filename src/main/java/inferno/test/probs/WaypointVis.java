package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in waypoint_vis/. */
public class WaypointVis {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("waypoint_vis");
    }
}
