package inferno.data2;

/** Direction in which an edge is crossed: POSITIVE into its t1 side, NEGATIVE into its t2 side. */
public enum EdgeDir {
	POSITIVE,
	NEGATIVE;

	/** direction of crossing the edge into the given tri */
	public static EdgeDir getTo(WingedEdge edge, Tri tri) {
		// Any tri other than t1, by identity, is taken as the t2 side.
		return tri == edge.t1 ? POSITIVE : NEGATIVE;
	}

	/** direction of crossing the edge out of the given tri */
	public static EdgeDir getFrom(WingedEdge edge, Tri tri) {
		return tri == edge.t1 ? NEGATIVE : POSITIVE;
	}
}
