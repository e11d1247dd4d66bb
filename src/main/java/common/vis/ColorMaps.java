package common.vis;

/** Color scales mapping an intensity from 0 to 1 to a color. */
public enum ColorMaps {
	/** blue, cyan, green, yellow, red */
	RAINBOW2(new float[][] { { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } });

	private final float[][] d_stops;

	ColorMaps(float[][] stops) {
		d_stops = stops;
	}

	/** writes the r, g, b of the intensity (clamped to 0..1) into c */
	public void getColor(float intensity, float[] c) {
		float s = Math.max(0, Math.min(1, intensity)) * (d_stops.length - 1);
		int m = Math.min((int) s, d_stops.length - 2);
		float f = s - m;
		for (int k = 0; k < 3; k++)
			c[k] = d_stops[m][k] + (d_stops[m + 1][k] - d_stops[m][k]) * f;
	}
}
