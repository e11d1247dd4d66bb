package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in long_door_path/. */
public class LongDoorPath {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("long_door_path");
    }
}
