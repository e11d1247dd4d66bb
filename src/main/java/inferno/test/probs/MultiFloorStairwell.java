package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in multi_floor_stairwell/. */
public class MultiFloorStairwell {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("multi_floor_stairwell");
    }
}
