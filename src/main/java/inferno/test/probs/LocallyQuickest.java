package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in locally_quickest/. */
public class LocallyQuickest {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("locally_quickest");
    }
}
