/*
 * Kinds of file that callbacks can open choosers for.
 */
package results.api;

public enum FileType {
    LIVEVIDEO,
    MOVIE,
    SCREENSHOT
}
