package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in narrow_door/. */
public class NarrowDoor {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("narrow_door");
    }
}
