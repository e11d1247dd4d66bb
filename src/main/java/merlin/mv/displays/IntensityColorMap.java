/*
 * Maps an intensity to a rainbow color with the given alpha, clamping the intensity to 0 to 1
 * first.
 */
package merlin.mv.displays;

import common.vis.ColorMaps;

import java.awt.Color;

import thunderheadeng.geometry.Util;

public class IntensityColorMap {
  public static Color color(float intensity, float alpha) {
    // Out-of-range values are pinned, for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
    intensity = (float) Util.clampT(intensity, 0.0, 1.0);
    float[] c = new float[3];
    ColorMaps.RAINBOW2.getColor(intensity, c);
    return new Color(c[0], c[1], c[2], alpha);
  }
  /**
   * Narrows to float and uses the same clamping.
   */
  public static Color color(double intensity, float alpha) { return color((float)intensity, alpha); }
}
