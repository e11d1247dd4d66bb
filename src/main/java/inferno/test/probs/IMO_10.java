package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in imo_10/. */
public class IMO_10 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("imo_10");
    }
}
