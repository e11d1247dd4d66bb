package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in divided_door_revised/. */
public class DividedDoorRevised {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("divided_door_revised");
    }
}
