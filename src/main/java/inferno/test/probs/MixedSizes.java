package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in mixed_sizes/. */
public class MixedSizes {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("mixed_sizes");
    }
}
