/*
 * Declares two constants and no fields, methods or per-constant behavior.
 */
package inferno.sim;

public enum SimulationMode {
    STEERING, SFPE
}
