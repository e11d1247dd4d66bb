package merlin.builders.queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.SequentialNameGen;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;

public class QueuePathBuilder extends AQueueElementBuilder {

  public static final Object TEMP_LOC_CHANGED = "QueuePathBuilder.TEMP_LOC_CHANGED";
  public static final Object NODE_COMMITTED = "QueuePathBuilder.NODE_COMMITTED";
  public static final Object DIRECTION_CHANGED = "QueuePathBuilder.DIRECTION_CHANGED";

  public enum DRAW_DIRECTION {
    FROM_HEAD, // points and faceNormals will be forward from HEAD
    FROM_TAIL; // points and faceNormals will be reverse
  }

  // fundamental representation of the nodes drawn so far:
  // lists must be the same length
  private List<UnitPoint3D> d_points;
  private List<IEgressOccupiable> d_rooms;
  private List<Vector3d> d_faceNormals;
  private UnitPoint3D d_tempPoint;
  private IEgressOccupiable d_tempRoom;
  private Vector3d d_tempFaceNormal;

  // this is to support clicks in an invalid area:
  // when we get an invalid temp loc, must still remember the last good one
  private UnitPoint3D d_lastValidPoint;
  private IEgressOccupiable d_lastValidRoom;
  private Vector3d d_lastValidFaceNormal;

  // default draw direction is from HEAD (so like you'd expect)
  private DRAW_DIRECTION d_drawDirection = DRAW_DIRECTION.FROM_HEAD;

  public QueuePathBuilder(MerlinData md) {
    super(md);

    d_points = new ArrayList<UnitPoint3D>();
    d_rooms = new ArrayList<IEgressOccupiable>();
    d_faceNormals = new ArrayList<Vector3d>();
  }

  /**
   * use null room to set invalid
   */
  public void setTempLocation(UnitPoint3D loc, IEgressOccupiable room, Vector3d normal) {
    // return if we can't get the lock
    if (!lock())
      return;

    d_tempPoint = loc;
    d_tempRoom = room;
    d_tempFaceNormal = normal;

    // maintain last valid room information always
    // (loc and normal are supposed to be null WHEN room is null,
    // but the last one is always good)
    if (room != null) {
      // Only set when room is non-null, so an invalid location never overwrites the last good one.
      d_lastValidPoint = loc;
      d_lastValidRoom = room;
      d_lastValidFaceNormal = normal;
    }

    pause();
    firePropChanged(TEMP_LOC_CHANGED);
    resume();

    release();
  }

  public UnitPoint3D getTempLocation() {
    return d_tempPoint;
  }

  public IEgressOccupiable getTempRoom() {
    return d_tempRoom;
  }

  /**
   * Reverses the given list in place, so callers must pass their own copy.
   */
  private void reverseIfFromTail(List<?> list) {
    if (d_drawDirection == DRAW_DIRECTION.FROM_TAIL)
      Collections.reverse(list);
  }

  /**
   * The drawn points in order for the current draw direction. Includes the
   * (possible) last valid location.
   */
  public List<UnitPoint3D> getDrawPoints() {
    // copy so that we don't give up our internal list
    List<UnitPoint3D> points = new ArrayList<UnitPoint3D>(d_points);

    // always add the last valid point & room
    // -- but not necessarily the same thing as the current point...
    if (d_lastValidRoom != null)
      points.add(d_lastValidPoint);

    // The last valid point is appended before reversing. With A and B committed and C last valid,
    // FROM_HEAD gives [A, B, C] and FROM_TAIL gives [C, B, A].
    reverseIfFromTail(points);

    return points;
  }

  public List<IEgressOccupiable> getDrawRooms() {
    // copy so that we don't give up our internal list
    List<IEgressOccupiable> rooms = new ArrayList<IEgressOccupiable>(d_rooms);

    // always add the last valid point & room
    if (d_lastValidRoom != null)
      rooms.add(d_lastValidRoom);

    reverseIfFromTail(rooms);

    return rooms;
  }

  public List<Vector3d> getDrawFaceNormals() {
    // copy so that we don't give up our internal list
    List<Vector3d> norms = new ArrayList<Vector3d>(d_faceNormals);

    // always add the last valid face normal
    if (d_lastValidFaceNormal != null)
      norms.add(d_lastValidFaceNormal);

    reverseIfFromTail(norms);

    return norms;
  }

  /**
   * As far as this builder is concerned, this is really all about debug
   * displays & utilities -- the final path that is built will have the nodes
   * added in the direction that makes the final path have the head at the head.
   */
  public DRAW_DIRECTION getDrawDirection() {
    return d_drawDirection;
  }

  public void setDrawDirection(DRAW_DIRECTION dir) {
    if (!lock())
      return;

    if (dir == d_drawDirection) {
      // Release before the early return, or the lock would stay held after a no-op call. No event
      // fires when the direction is unchanged.
      release();
      return;
    }

    d_drawDirection = dir;

    pause();
    firePropChanged(DIRECTION_CHANGED);
    resume();

    release();
  }

  /**
   * return true if commit succeeded; false otherwise.
   */
  public boolean commitLoc() {
    // This is checked before taking the lock, so an invalid temp location returns false without
    // firing NODE_COMMITTED.
    if (d_tempRoom == null)
      return false;

    if (!lock())
      return false;

    pause();

    // All three lists are appended together to keep them the same length. The temp location is not
    // cleared, so a second commit adds the same location again.
    d_points.add(d_tempPoint);
    d_rooms.add(d_tempRoom);
    d_faceNormals.add(d_tempFaceNormal);
    firePropChanged(NODE_COMMITTED);

    resume();

    release();

    return true;
  }

  @Override
  public boolean isValid() {
    // so far, all instances are always valid
    return true;
  }

  @Override
  protected IQueueElement create() {
    // element to create and
    // temp list of nodes:
    List<QueuePathNode> nodes = new ArrayList<QueuePathNode>();

    assert d_rooms.size() == d_points.size()
        && d_rooms.size() == d_faceNormals.size();

    // The path takes the current name and the generator then advances, so the next path gets a
    // different name.
    String pathName = d_data.queuePathNameGen.getCurrentName();
    d_data.queuePathNameGen.nextName();
    QueuePath path = new QueuePath(pathName);

    // setup the nodes (ignoring any temp location...)
    for (int i = 0; i < d_points.size(); i++)
      nodes.add(new QueuePathNode("" // actual name set below
          , d_points.get(i).getPoint3dValue(Geometry.LENGTH_UNIT), d_rooms
            .get(i), d_faceNormals.get(i)));

    // reverse the nodes if we're in from-tail drawing mode
    if (d_drawDirection == DRAW_DIRECTION.FROM_TAIL)
      Collections.reverse(nodes);

    // use a naming gen that makes nodes names numeric for ease of use
    INameGenerator nodeNameGen = new SequentialNameGen(Intl.intl("Node"), 2);
    for (QueuePathNode node : nodes) {
      node.setName(nodeNameGen.nextName());
    }

    // add the nodes
    path.addAll(nodes);

    return path;
  }

  @Override
  public void reset() {
    // Only the committed nodes are cleared. The temp location, last valid location and draw
    // direction persist, so getDrawPoints still returns the last valid point.
    d_points.clear();
    d_rooms.clear();
    d_faceNormals.clear();
  }

}
