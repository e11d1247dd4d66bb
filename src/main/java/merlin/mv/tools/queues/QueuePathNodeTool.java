/*
 * Places a queue path node by mouse. Each move searches for a room under the cursor and sends the
 * result to the builder as the destination. A left release commits and finishes when a room was
 * found. A right release cancels.
 */
package merlin.mv.tools.queues;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import results.nativebuffered.Geometry;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitPoint3D;

public class QueuePathNodeTool extends QueueElementTool<QueuePathNodeBuilder> {
  /**
   * Set once a move or press finds a room, and cleared only by a left release.
   */
  private boolean d_p0Set = false;

  public QueuePathNodeTool(ModelView view) {
    super(view, new Func());
    resetSnap();
  }

  private void resetSnap() {
    // Snaps only to faces of egress-occupiable geometry, in two filtered passes.
    setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
  }

  private void setSnapToAny() {
    setSnapInfo(SnapMode.ANY, null);
  }

  private void updateLocation() {
    Point3d p1 = getP1().referenceSnap;
    // A second point on the same screen ray at depth 1.0, so the room search can cast a ray from
    // the snap point.
    Point3d p2 = getView().screenToWorld(getP1().referenceSnapSc, 1.0);
    GeomUtil.FindResult room = null;
    MerlinData md = MerlinApp.getApp().getData();
    // Brackets the search in the data's read section, closed in finally even if the search throws.
    md.beginRead();
    try {
      room = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 0);
    } finally {
      md.endRead();
    }
    if (room != null) {
      props().setDestination(new UnitPoint3D(room.p, Geometry.LU),
          room.room, room.faceNormal);
      d_p0Set = true;
    } else {
      // With no room, the raw snap point is used with no room and an upward +Z normal.
      props().setDestination(new UnitPoint3D(p1, Geometry.LU),
          null, GeomConstants.VEC3D_ZPOS);
    }
  }

  private static class Func extends AToolFunction<QueuePathNodeTool> {
    @Override
    public Cursor getCursor(QueuePathNodeTool tool) {
      return null;
    }

    @Override
    public void mousePressed(QueuePathNodeTool tool, MouseEvent e) {
      if (e.getButton() != MouseEvent.BUTTON1)
        return;

      tool.updateLocation();
      // Lets the release snap to any geometry until a left release resets the filter.
      tool.setSnapToAny();
    }

    @Override
    public void mouseReleased(QueuePathNodeTool tool, MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON3) {
        tool.cancel();
        return;
      }
      if (tool.d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
        if (tool.props().isValid()) {
          tool.props().commit(e.getComponent());
          tool.finish();
        }
        tool.d_p0Set = false;
        tool.resetSnap();
      }
    }

    @Override
    public void mouseDragged(QueuePathNodeTool tool, MouseEvent e) {
      // ignore
    }

    @Override
    public void mouseMoved(QueuePathNodeTool tool, MouseEvent e) {
      tool.updateLocation();
    }
  }
}
