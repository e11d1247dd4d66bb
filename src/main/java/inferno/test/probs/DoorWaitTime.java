package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in door_wait_time/. */
public class DoorWaitTime {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("door_wait_time");
    }
}
