package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in stuck2/. */
public class Stuck2 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("stuck2");
    }
}
