package merlin.data.value;

import java.io.Serializable;

/** A function of one variable with units (e.g. speed fraction against density); converted for the simulator by InfernoUtil. */
public interface IFunction1d extends Serializable {
}
