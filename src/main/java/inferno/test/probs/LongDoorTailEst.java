package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in long_door_tail_est/. */
public class LongDoorTailEst {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("long_door_tail_est");
    }
}
