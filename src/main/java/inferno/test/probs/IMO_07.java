package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in imo_07/. */
public class IMO_07 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("imo_07");
    }
}
