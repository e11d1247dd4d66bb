package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in examples/. */
public class Examples {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("examples");
    }
}
