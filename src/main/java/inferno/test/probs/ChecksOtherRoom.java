package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in checks_other_room/. */
public class ChecksOtherRoom {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("checks_other_room");
    }
}
