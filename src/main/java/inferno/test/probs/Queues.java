package inferno.test.probs;

import java.util.List;

import inferno.test.Prob;
import inferno.test.tests.TestUtil;

/** The problems of the inputs in queues/. */
public class Queues {
    public static List<Prob> getTestProbs() {
        return TestUtil.folderProbs("queues");
    }
}
