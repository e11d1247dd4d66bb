package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in can_use_stairs/. */
public class CanUseStairs {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("can_use_stairs");
    }
}
