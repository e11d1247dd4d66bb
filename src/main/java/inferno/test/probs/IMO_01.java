package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in imo_01/. */
public class IMO_01 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("imo_01");
    }
}
