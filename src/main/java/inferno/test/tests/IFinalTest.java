package inferno.test.tests;

import inferno.sim.KB;

/** A check made once a problem has finished. */
public interface IFinalTest {
    /** False when the problem fails the check. */
    boolean evalFinal(KB kb);

    /** Why the evaluation failed. */
    String explain();
}
