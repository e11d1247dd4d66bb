/* Stand-in for the maker's library enum thunderheadeng.geometry.search.Containment (not available): only the members this project calls, written from their callers. */
package thunderheadeng.geometry.search;

/** How a tested object lies relative to a search region; positive when it is at least partly in it. */
public enum Containment {
    INSIDE(true), INTERSECTS(true), OUTSIDE(false);

    public final boolean positive;

    Containment(boolean positive) {
        this.positive = positive;
    }
}
