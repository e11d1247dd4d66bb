package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;

public class PolyBuilder extends PlanarGeomBuilder {

  public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED";
  public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

  // points and undo/redo stack:
  // d_points holds the defined points followed by d_numTestPoints test points
  private final Stack<Point2d> d_points = new Stack<Point2d>();
  private final Stack<Point2d> d_undoRedoStack = new Stack<Point2d>();
  private int d_numTestPoints = 0;

  private boolean d_isComplete = true;

  public PolyBuilder(MerlinData data, WorkingPlane workingPlane,
      IGeomBuilder builder) {
    super(data, workingPlane, builder);

    reset();
  }

  @Override
  protected void reset() {
    d_points.clear();
    d_undoRedoStack.clear();
    d_isComplete = false;
    d_numTestPoints = 0;

    firePropChanged(POINT_REMOVED);
  }

  /**
   * Reset() should handle the responsibility of getting us in a
   * ready-to-begin state. However, since the point list may have test points
   * in it, we need an additional check here.
   */
  @Override
  public boolean isReadyToBegin() {
    return d_points.size() - d_numTestPoints == 0;
  }

  public boolean addTestPoint(Point2d p) {
    d_points.push(p);
    d_numTestPoints++;
    firePropChanged(POINT_ADDED);
    return true;
  }

  public boolean addPoint(Point2d p) {
    pause(); // don't fire a bunch of events when adding/committing!

    cancelTestPoints();
    addTestPoint(p);
    commitTestPoints();

    // clear the redo stack whenever we add a real point
    // (the redo stack holds undone points)
    d_undoRedoStack.clear();

    resume();

    // always reports false
    return false;
  }

  public void cancelTestPoint() {
    // if not complete and test points available
    if (!d_isComplete && d_numTestPoints > 0) {
      d_points.pop();
      d_numTestPoints--;
      firePropChanged(POINT_REMOVED);
    }
  }

  public void cancelTestPoints() {
    pause();

    // cancel one at a time, so that each cancellation
    // gets its own REMOVED event that we might listen for
    int count = d_numTestPoints;
    for (int m = 0; m < count; m++)
      cancelTestPoint();

    resume();
  }

  public void commitTestPoints() {
    d_numTestPoints = 0;

    // firing POINT_ADDED instead of POINT_COMMITTED in case anyone cares
    // (really they shouldn't!)
    firePropChanged(POINT_ADDED);
  }

  /**
   * Perhaps a bit misleading -- doesn't actually close the poly in that the
   * last point does not overlap the first one. Marks the poly as complete,
   * adds its geometry and then resets the builder.
   */
  public void closePoly(Component c) {
    if (canClosePoly()) {
      pause();

      cancelTestPoints();
      d_isComplete = true;
      addGeom(c);

      firePropChanged(COMPLETED);

      resume();
      reset();
    }
  }

  public List<Point2d> getPoints() {
    return Collections.unmodifiableList(d_points);
  }

  public boolean isComplete() {
    return d_isComplete;
  }

  public boolean canClosePoly() {
    return !d_isComplete && d_points.size() - d_numTestPoints >= 3;
  }

  public boolean canCancelPoly() {
    return !d_isComplete && d_points.size() - d_numTestPoints > 0;
  }

  /**
   * Canceling the poly and undoing mean the same thing... You can always undo
   * (delete) placed points until the last is deleted, which cancels the poly.
   * With that in mind, these two methods are equivalent for now.
   */
  public boolean isUndoAvailable() {
    return canCancelPoly();
  }

  public void undo() {
    if (!isUndoAvailable()) {
      assert false;
      return;
    }

    // pop test points outta the way
    Stack<Point2d> testPointStash = stashTestPoints();

    // undo the poly pt, adding it to the undo stack
    Point2d p = d_points.pop();
    d_undoRedoStack.push(p);

    // put test points back
    restoreTestPoints(testPointStash);

    firePropChanged(POINT_REMOVED);
  }

  public boolean isRedoAvailable() {
    return !d_undoRedoStack.isEmpty();
  }

  public void redo() {
    if (!isRedoAvailable()) {
      assert false;
      return;
    }

    // pop test points outta the way
    Stack<Point2d> testPointStash = stashTestPoints();

    // redo the poly pt from the redo stack
    Point2d uP = d_undoRedoStack.pop();
    d_points.add(uP);

    // put test points back
    restoreTestPoints(testPointStash);

    firePropChanged(POINT_ADDED);
  }

  private Stack<Point2d> stashTestPoints() {
    Stack<Point2d> stash = new Stack<Point2d>();

    for (int i = 0; i < d_numTestPoints; i++)
      stash.push(d_points.pop());

    return stash;
  }

  private void restoreTestPoints(Stack<Point2d> stash) {
    for (int i = 0; i < d_numTestPoints; i++)
      d_points.push(stash.pop());
  }

  
  @Override
	public Shape getShape() {
		Path2D.Double path = Geometry.pointsToPath(getPoints());
		if (d_isComplete)
			path.closePath();
		return path;
	}
}
