/*
 * Names the two directions a step can take: up or down.
 */
package inferno.data2;

public enum StepDir {
	UP,
	DOWN
}
