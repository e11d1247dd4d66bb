/*
 * Collects the Attractors test problems into one suite list that a test runner can fetch through
 * getTests.
 */
package inferno.test;

import inferno.test.probs.Attractors;

import java.util.ArrayList;
import java.util.Collection;

public class TempTests implements ITestSuite {

    @Override
    public Collection<Prob> getTests() {
        ArrayList<Prob> probs = new ArrayList<>();
        probs.addAll(Attractors.getTestProbs());
        return probs;
    }

}
