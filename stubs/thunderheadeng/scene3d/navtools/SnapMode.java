/* Stand-in for the maker's library enum thunderheadeng.scene3d.navtools.SnapMode (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.navtools;

/** How the cursor snaps to geometry: not at all, to anything, or to what a filter accepts (in one or two picking passes). */
public enum SnapMode {
    NONE, ANY, FILTERED_ONE_PASS, FILTERED_TWO_PASS
}
