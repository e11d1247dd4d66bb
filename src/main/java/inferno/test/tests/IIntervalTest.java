package inferno.test.tests;

import inferno.sim.KB;

/** A check made while a problem runs (every 0.1 s of sim time and at the end). */
public interface IIntervalTest {
    /** False when the problem fails the check. */
    boolean evalInterval(KB kb);

    /** Why the last evaluation failed. */
    String explain();
}
