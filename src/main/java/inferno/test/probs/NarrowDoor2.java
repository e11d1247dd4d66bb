package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in narrow_door2/. */
public class NarrowDoor2 {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("narrow_door2");
    }
}
