/*
 * Unit quantities that can be requested through the callbacks: length and time.
 */
package results.api;

public enum UnitType {
    LENGTH,
    TIME
}
