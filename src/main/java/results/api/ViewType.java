/*
 * View kinds the factory can create; only the model view exists.
 */
package results.api;

public enum ViewType {
    MODELVIEW
}
