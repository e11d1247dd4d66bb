/*
 * Collects a queue service's location, room, room normal and wait-time distribution, then builds a
 * named QueueService from them. Each setter changes its values under lock() and fires its own
 * change event followed by VALIDITY. The builder is valid only when a room is set. Each create()
 * call takes its name from the shared queue service name generator in d_data.
 */
package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class QueueServiceBuilder extends AQueueElementBuilder {

  public static final Object DEST_CHANGED = "QueueServiceBuilder.DEST_CHANGED";
  public static final Object WAIT_CHANGED = "QueueServiceBuilder.WAIT_CHANGED";

  /**
   * A constant 5-second wait is the default. The raw cast is needed because ConstantCurve is not
   * declared with the UnitDouble type argument.
   */
  private IDistributedVal<UnitDouble> d_waitTime = (IDistributedVal) new ConstantCurve(new UnitDouble(
      5d, SI.SECOND));
  private UnitPoint3D d_dest = new UnitPoint3D(0d, 0d, 0d, SI.METER);
  private IEgressOccupiable d_room = null;
  /**
   * Until a destination is set, the room normal points along the positive Z direction.
   */
  private Vector3d d_roomNormal = GeomConstants.VEC3D_ZPOS;

  public QueueServiceBuilder(MerlinData md) {
    super(md);
  }

  public void setWaitTime(IDistributedVal<UnitDouble> waitTime) {
    // When the lock is not obtained, the new wait time is dropped.
    if (!lock())
      return;

    d_waitTime = waitTime;

    firePropChanged(WAIT_CHANGED);
    // VALIDITY is fired even though isValid depends only on the room, so listeners recheck
    // validity after any change.
    firePropChanged(VALIDITY);

    release();
  }

  public IDistributedVal<UnitDouble> getWaitTime() {
    return d_waitTime;
  }

  public void setDestination(UnitPoint3D dest, IEgressOccupiable room,
      Vector3d roomNorm) {
    if (!lock())
      return;

    d_dest = dest;
    d_room = room;
    d_roomNormal = roomNorm;

    // Both events are sent between pause() and resume(), and the lock is released last.
    pause();
    firePropChanged(DEST_CHANGED);
    firePropChanged(VALIDITY);
    resume();

    release();
  }

  public UnitPoint3D getDestination() {
    return d_dest;
  }

  public IEgressOccupiable getRoom() {
    return d_room;
  }

  public Vector3d getRoomNormal() {
    return d_roomNormal;
  }

  @Override
  public boolean isValid() {
    // valid if room is non-null
    return d_room != null;
  }

  @Override
  protected IQueueElement create() {
    // use & increment the name gen
    final String servName = d_data.queueServiceNameGen.getCurrentName();
    // The name is read before nextName() is called, so this service keeps the current name and the
    // generator moves past it.
    d_data.queueServiceNameGen.nextName();

    // The destination is converted to Geometry.LENGTH_UNIT; the wait-time distribution object
    // itself is handed on to the service.
    return new QueueService(servName, getDestination()
        .getPoint3dValue(Geometry.LENGTH_UNIT), getWaitTime(), getRoom(),
        getRoomNormal());
  }

  @Override
  public void reset() {
    // nothing
  }
}
