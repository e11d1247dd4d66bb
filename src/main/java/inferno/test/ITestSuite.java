/*
 * Defines a source of simulation test problems for a suite.
 */
package inferno.test;

import java.util.Collection;

public interface ITestSuite
{
    Collection<inferno.test.Prob> getTests();
}
