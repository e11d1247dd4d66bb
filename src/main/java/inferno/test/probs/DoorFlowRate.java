package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in door_flow_rate/. */
public class DoorFlowRate {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("door_flow_rate");
    }
}
