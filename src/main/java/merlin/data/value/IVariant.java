package merlin.data.value;

import java.io.Serializable;

/** A value that may change over the simulation time (a constant or a table of timed values). */
public interface IVariant<T> extends Serializable {
}
