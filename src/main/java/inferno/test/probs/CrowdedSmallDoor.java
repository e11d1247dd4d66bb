package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in crowded_small_door/. */
public class CrowdedSmallDoor {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("crowded_small_door");
    }
}
