package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in lecture_hall/. */
public class LectureHall {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("lecture_hall");
    }
}
