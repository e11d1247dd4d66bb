package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in case49213/. */
public class Case49213 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("case49213");
    }
}
