/* Stand-in for the maker's library interface thunderheadeng.animate.IAnimSession (not available): only the members this project calls, written from their callers. */
package thunderheadeng.animate;

/** A session whose data plays over time (the results viewer's). */
public interface IAnimSession {
}
