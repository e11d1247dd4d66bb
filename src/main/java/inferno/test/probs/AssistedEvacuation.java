package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in assisted_evacuation/. */
public class AssistedEvacuation {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("assisted_evacuation");
    }
}
