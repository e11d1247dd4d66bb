/* Stand-in for the maker's library interface thunderheadeng.gui.animate.IAnimView (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui.animate;

/** A view that shows an animated session (the results viewer). */
public interface IAnimView {
}
