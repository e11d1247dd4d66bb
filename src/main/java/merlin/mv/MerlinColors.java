package merlin.mv;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/** The colors the model view draws with, by key. */
public class MerlinColors {
	/** Edges of room boundaries. */
	public static final Object BOUNDARY_COLOR = "MerlinColors.BOUNDARY_COLOR";

	private final Map<Object, Color> d_colors = new HashMap<>();

	public MerlinColors() {
		d_colors.put(BOUNDARY_COLOR, Color.BLACK);
	}

	public Color getColor(Object key) {
		return d_colors.get(key);
	}
}
