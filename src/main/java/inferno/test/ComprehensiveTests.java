/*
 * Collects the test problems from Comprehensive once, when the class loads, and hands them out as
 * an ITestSuite.
 */
package inferno.test;

import inferno.test.probs.Comprehensive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ComprehensiveTests implements ITestSuite {
    public final static List<inferno.test.Prob> TESTS = new ArrayList<>();

    static {
        TESTS.addAll(Comprehensive.getTestProbs());
    }

    @Override
    public Collection<inferno.test.Prob> getTests() {
        // Returns the shared static list itself, so any caller's changes show up for every later
        // caller.
        return TESTS;
    }
}
