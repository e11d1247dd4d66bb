package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in sfpe2/. */
public class SFPE2 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("sfpe2");
    }
}
