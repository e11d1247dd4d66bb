/*
 * Collects the destination point, room and facing normal for a queue path node, then builds a
 * QueuePathNode from them. setDestination changes all three together under lock() and announces
 * the change with DEST_CHANGED. The builder counts as valid only once a room is set, so create()
 * should run only after setDestination has been given a non-null room.
 */
package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;

public class QueuePathNodeBuilder extends AQueueElementBuilder {

  public static final Object DEST_CHANGED = "QueuePathNodeBuilder.DEST_CHANGED";

  private UnitPoint3D d_dest = new UnitPoint3D(0d, 0d, 0d, SI.METER);
  private IEgressOccupiable d_room = null;
  /**
   * Until a destination is set, the node faces the positive Z direction.
   */
  private Vector3d d_faceNormal = GeomConstants.VEC3D_ZPOS;

  public QueuePathNodeBuilder(MerlinData md) {
    super(md);
  }

  public void setDestination(UnitPoint3D dest, IEgressOccupiable room,
      Vector3d faceNormal) {
    // If the lock cannot be taken, the call returns with nothing changed and no event fired.
    if (!lock())
      return;

    d_dest = dest;
    d_room = room;
    d_faceNormal = faceNormal;

    // The change event is fired between pause() and resume(), and the lock is released only after
    // both.
    pause();
    firePropChanged(DEST_CHANGED);
    resume();

    release();
  }

  public UnitPoint3D getDestination() {
    return d_dest;
  }

  public IEgressOccupiable getRoom() {
    return d_room;
  }

  public Vector3d getFaceNormal() {
    return d_faceNormal;
  }

  @Override
  public boolean isValid() {
    // valid if room is non-null
    return d_room != null;
  }

  @Override
  protected IQueueElement create() {
    // Every node gets the fixed name "Node", and its point is converted to Geometry.LENGTH_UNIT,
    // whatever unit the destination was given in.
    return new QueuePathNode("Node", getDestination().getPoint3dValue(Geometry.LENGTH_UNIT),
        getRoom(), getFaceNormal());
  }

  @Override
  public void reset() {
    // nothing
  }
}
