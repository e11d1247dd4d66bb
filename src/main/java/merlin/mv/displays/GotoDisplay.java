/*
 * Draws a goto waypoint as a circle point whose label is its 1-based position among the goto
 * waypoints of its parent behavior. The position is recomputed from the application's data
 * hierarchy each time the label is requested, and the label is empty when the waypoint has no
 * behavior parent or is not listed there.
 */
package merlin.mv.displays;

import merlin.MerlinApp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;

public class GotoDisplay extends ACirclePointDisplay<GotoWaypoint> {
  private final GotoWaypoint d_waypoint;
  
  public GotoDisplay(MerlinDispProps dispProps, GotoWaypoint waypoint, TextRenderer textRenderer) {
    super(dispProps, textRenderer, waypoint);
    
    d_waypoint = waypoint;
    // d_waypoint is set first so anything update reaches can read it.
    update();
  }
  
  @Override
  public String getLabelText() {
    int ix = getIndex();
    // Converts to 1-based: a waypoint at index 2 is labelled "3"; -1 gives an empty label.
    String text = ix >= 0 ? Integer.toString(ix + 1) : "";
    return text;
  }
  
  @Override
  public void updateTextLocation() {
    // The label sits at the waypoint's own location.
    d_text.setLocation(d_waypoint.getLocation(), null);
  }
  
  private int getIndex() {
    Object parent = MerlinApp.getApp().getData().hierarchy.getParent(d_waypoint);
    if(parent instanceof Behavior) {
      int ix = 0;
      for(GotoWaypoint gw : ((Behavior)parent).getMembers(GotoWaypoint.class)) {
        // Identity comparison, so only this exact waypoint object matches, not an equal one.
        if(gw == d_waypoint) return ix;
        ix++;
      }
    }
    return -1;
  }

}
