package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in elevator_corner_touch/. */
public class ElevatorCornerTouch {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("elevator_corner_touch");
    }
}
