package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in change_behavior_tests/. */
public class ChangeBehaviorTests {
    /**
     * Returns what TestUtil.folderProbs gives for this folder, unchanged.
     */
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("change_behavior_tests");
    }
}
