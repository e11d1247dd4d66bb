package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in geometry/. */
public class Geometry {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("geometry");
    }
}
