/*
 * Moves the selection by a vector picked as two points. The first point follows the cursor until a
 * left press commits it. After that, the cursor drives the second point, and each setP2 stores p2
 * - p1 as the manipulator's move vector. The update observer works the other way: when the
 * manipulator reports a transform change after p1 is committed, p2 is rebuilt as p1 plus the move
 * vector. TranslateDisp redraws the points after every change. Left release applies the transform
 * between pause() and resume() on the manipulator.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitPoint3D;

public class TranslateTool extends ATransformTool<TranslateManip> {

    // Stores the first and second (current) points in the selection process.
    // They may or may not be committed, based on the d_pXCommitted values.
    private UnitPoint3D d_p1, d_p2;
    /**
     * Marker actor drawn for this tool; every setter and reset() rebuilds it.
     */
    private final TranslateDisp d_disp;
    /**
     * d_p1Committed decides whether mouse input sets the first or the second point; an uncommitted
     * point is only a preview that tracks the cursor.
     */
    private boolean d_p1Committed, d_p2Committed;

    public TranslateTool(ModelView mv) {
        super(mv, new TranslateTool.Func());
        this.d_disp = new TranslateDisp();
    }

    public IDisplayable getDisplay() {
        return this.d_disp;
    }

    @Override
    public void update(Observable o, Object arg) {
        // update coordinates from widgets
        if (this.props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)
                && this.d_p1Committed) {
            UnitPoint3D moveVec = this.props().getMoveVec();

            if (moveVec != null) {
                // apply the translation
                UnitPoint3D p2 = this.d_p1.add(moveVec);
                // Passes the current d_p2Committed unchanged, so an edit made in the widgets
                // neither commits nor un-commits the second point.
                this.setP2(p2, this.d_p2Committed);
            }
        }

        super.update(o, arg);
    }

    @Override
    public void reset() {
        // Clears both points and flags, so the next mouse move starts a new first-point preview.
        this.d_p2 = null;
        this.d_p1 = null;
        this.d_p2Committed = false;
        this.d_p1Committed = false;
        this.d_disp.update();
    }

    /**
     * mouseExited passes null here, which removes the marker from the display.
     */
    private void setP1(UnitPoint3D base, boolean commit) {
        this.d_p1 = base;
        this.d_p1Committed = commit;
        this.d_disp.update();
    }

    private void setP2(UnitPoint3D base, boolean commit) {
        this.d_p2 = base;
        this.d_p2Committed = commit;
        // Needs d_p1 to be set; for example, p1 (1,0,0) and p2 (4,2,0) give a move vector of
        // (3,2,0).
        UnitPoint3D move = this.d_p2.sub(this.d_p1);
        this.props().setMoveVec(move);
        this.d_disp.update();
    }

    public class TranslateDisp extends GenericActor {

        private static final long serialVersionUID = -4908039094195248434L;

        public TranslateDisp() {
            this.setPointSize(10);
            this.setLineWidth(2);
        }

        public void update() {
            // resetData and finalizeData bracket the rebuild, so old markers are dropped each
            // time.
            this.resetData();

            // Draws nothing without p1; the red line to p2 is added only when both points exist.
            if (TranslateTool.this.d_p1 != null) {
                // Points are converted to plain coordinates in Geometry.LENGTH_UNIT for drawing.
                Point3d p1 = TranslateTool.this.d_p1.getPoint3dValue(
                        Geometry.LENGTH_UNIT);
                this.addPoint(p1, Color.RED);

                if (TranslateTool.this.d_p2 != null) {
                    this.addLine(p1,
                            TranslateTool.this.d_p2.getPoint3dValue(
                                    Geometry.LENGTH_UNIT),
                            Color.RED);
                }
            }

            this.finalizeData();

            TranslateTool.this.repaintSurface();
        }

    }

    /**
     * Maps mouse events onto the two-point state of the tool.
     */
    protected static class Func
            extends ATransformTool.Func<TranslateManip, TranslateTool> {

        @Override
        public void mouseExited(TranslateTool tool, MouseEvent e) {
            // drop the first point while it is not committed yet
            if (!tool.d_p1Committed) {
                tool.setP1(null, false);
            }
        }

        @Override
        public void mouseMoved(TranslateTool tool, MouseEvent e) {
            // Before the first commit, p1 follows the cursor; afterwards, only p2 moves, snapped
            // relative to p1.
            if (!tool.d_p1Committed) {
                // initial click-position
                tool.setP1(tool.getFirstPoint(false), false);
            } else {
                // final click-position
                UnitPoint3D nextPoint = tool.getNextPoint(tool.d_p1,
                        tool.getP1().referenceSnap,
                        tool.getP1().isSnapped());
                tool.setP2(nextPoint, false);
            }
        }

        // set or fix position depending on if 1st or 2nd point and snapping
        // active
        @Override
        public void mousePressed(TranslateTool tool, MouseEvent e) {
            // Only the left button fixes a point; other buttons leave the state unchanged.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (!tool.d_p1Committed) {
                    tool.setP1(tool.getFirstPoint(true), true);
                } else {
                    UnitPoint3D nextPoint = tool.getNextPoint(tool.d_p1,
                            tool.getP0().referenceSnap,
                            tool.getP0().isSnapped());
                    tool.setP2(nextPoint, true);
                }
            }
        }

        @Override
        public void mouseReleased(TranslateTool tool, MouseEvent e) {
            int pressedButton = e.getButton();

            if (pressedButton == MouseEvent.BUTTON1) {
                // The commit and the transform happen between pause() and resume() on the
                // manipulator.
                tool.props().pause();

                // if the drag is large enough for the committed point...
                if (tool.dragAboveTolerance(0)) {
                    // After a drag, the second point is taken from where the button is released; a
                    // plain click keeps the p2 committed by mousePressed.
                    UnitPoint3D nextPoint = tool.getNextPoint(tool.d_p1,
                            tool.getP1().referenceSnap,
                            tool.getP1().isSnapped());
                    tool.setP2(nextPoint, true);
                }

                if (tool.props().canTransform()) {
                    // finally do the transformation
                    tool.props().transform(e.getComponent());
                }

                tool.props().resume();
            }
        }

    }

}
