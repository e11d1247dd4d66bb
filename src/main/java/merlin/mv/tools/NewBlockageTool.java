/*
 * Lets the user draw a new obstacle either by dragging an axis-aligned block or by clicking
 * polygon points, then adds it to the model as an EgressBlockage. Func forwards mouse events into
 * the shared MouseHistory d_points. Each point added there calls back into pointAdded, which
 * rebuilds the green preview in d_display; that preview is only in the tool scene between activate
 * and deactivate. getMode classifies the history the same way for the preview, for the status text
 * and for the finish/cancel decisions. finish asks getShape for geometry, commits it in one
 * undoable write, and then resets the history.
 */
package merlin.mv.tools;

import inferno.util.ModifiableInt;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AddObject;
import merlin.actions.MerlinOp;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * An {@link AMerlinTool} instance that allows the user to create new obstacles by defining their shape in the viewer.
 */
public class NewBlockageTool extends AMerlinTool implements MouseHistory.IListener {

    private static final Logger LOGGER = Logger.getLogger(NewBlockageTool.class.getSimpleName());

    /**
     * Modes of operation for this tool.
     */
    private static enum Mode { UNKNOWN, POLY, BLOCK };

    /**
     * Ordered click, drag and hover history read by getMode, the preview, the status message and
     * getShape; duplicates are disallowed so a repeated point does not become an extra polygon
     * vertex.
     */
    private final MouseHistory d_points;
    /**
     * One long-lived preview whose ImportedGeom source is rewritten by updateDisplay, so the same
     * displayable added in activate is the one removed in deactivate.
     */
    private final GeomDisplay d_display;

    /**
     * Create a new instance.
     *
     * @param mv the model view
     * @param md the model data
     */
    public NewBlockageTool(ModelView mv, MerlinData md) {
        // Func keeps the model data so getSnapConstraint can build a RoomSnapConstraint for it.
        super(mv, new Func(md));
        // Right-click is not an automatic cancel here: Func.mouseReleased decides whether BUTTON3
        // finishes the polygon or cancels.
        setCancelOnRightClick(false);

        d_points = new MouseHistory();
        d_points.setDuplicatesAllowed(false);
        d_display = new GeomDisplay(mv.getDisplayProps(), new ImportedGeom(""));

        // Registered last, so every later point entering the history refreshes the preview through
        // pointAdded.
        d_points.addListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void activate() {
        super.activate();
        // The preview goes into the first tool scene; deactivate removes it from that same scene
        // before the base class shuts down.
        getModelView().getToolScenes()[0].addObjects(new IDisplayable[]{d_display});
    }

    /** {@inheritDoc} */
    @Override
    public void deactivate() {
        getModelView().getToolScenes()[0].removeObjects(new IDisplayable[]{d_display});
        super.deactivate();
    }

    /** {@inheritDoc} */
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        updateDisplay();
    }


    /**
     * Uses the first and last history points as opposite corners, so the history must be
     * non-empty; in practice it is only reached in BLOCK mode with two points. When both corners
     * share a z value, 0.25 is added below and above to give a 0.5-thick slab; otherwise only
     * 0.001 is added. Example: corners (0,0,0) and (2,3,0) give a box from z -0.25 to 0.25 over
     * that footprint.
     */
    private IGeomNode getAABlockShape() {
        final Point3d min = new Point3d(d_points.getHistory().peekFirst().p);
        final Point3d max = new Point3d(d_points.getHistory().peekLast().p);
        Util3D.rectify(min,max);
        double offset = 0.25;
        // Equal heights within 1e-6 count as a flat drag and need the thicker padding to have any
        // volume.
        if (!theUtil.eq(min.z, max.z, 1e-6)) {
            offset = 0.001;
        }
        min.z -= offset;
        max.z += offset;
        final AABox box = new AABox(min, max);
        final AABoxGeom geom = new AABoxGeom(box);
        return GeomNodeUtil.newNode(geom);
    }

    /**
     * Wide green edges for the polyline preview in POLY mode.
     */
    private static final IPropsSrc s_edgeProps = new UniformProps(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
    /**
     * Half-transparent green faces for the box preview in BLOCK mode.
     */
    private static final IPropsSrc s_faceProps = new UniformProps(new IPrimProps.Face(new Color(0,255,0,128), null, 0));

    /**
     * Updates the preview geometry from the current points and mode.
     */
    protected void updateDisplay() {
        // The preview draws every history point, while getShape only uses committed points.
        final List<Point3d> points = d_points.getAllPoints();
        final ImportedGeom ig = (ImportedGeom)d_display.getSource();
        // These empty defaults clear the preview in UNKNOWN mode and in POLY mode with a single
        // point.
        IGeomNode geom = GeomNodeUtil.EMPTY_NODE;
        IPropsSrc props = DisplayGeom.EMPTY.props;

        final Mode mode = getMode();
        switch (mode) {
        case BLOCK:
            assert points.size() >= 2; // need 2 points to make block
            geom = getAABlockShape();
            props = s_faceProps;
            break;
        case POLY:
            // A polyline needs at least two points to have a visible segment.
            if (points.size() > 1) {
                geom = GeomNodeUtil.newNode(new PolyLine(points.toArray(new Point3d[points.size()])));
                props = s_edgeProps;
            }
            break;

        default:
        }

        // The shared source is changed in place and then d_display.update pushes the change to the
        // scene.
        ig.setGeom(geom);
        ig.setDisplayProps(props);

        d_display.update();
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        // The history is cleared first, so updateDisplay sees UNKNOWN and empties the preview
        // before the base reset.
        d_points.reset();
        updateDisplay();
        super.reset();
    }

    /*
     * Hueristic to check if the snap is against some room. This is needed because when we are snapping to other blockage geometry
     * or Z=0 geometry, we need to avoid using those snaps for the purposes of planning the geom to place the obstacle.
     */
    private Collection<Pair<Point3d,Plane3d>> getRoomPoints(MerlinData md, SnapInfo si) {
        // Turns the snaps of one point into candidate planes. If no constrained snap was found, it
        // returns nothing. Otherwise each final snap that carries a face normal becomes the point
        // hit paired with a plane through that point, using the normalized normal.
        if (si.constrained.isEmpty()) {
            return Collections.emptyList();
        }

        final Set<Pair<Point3d,Plane3d>> snaps = new HashSet<>();
        for (IsectInfo snap : si.getFinalSnaps()) {
            // A snap without a face normal cannot define a plane, so it is skipped.
            if (snap.getFaceNormal == null) {
                continue;
            }
            final Vector3d normal = new Vector3d(snap.getFaceNormal.get());
            Util3D.safeNormalize(normal, 0);
            snaps.add(new Pair<>(snap.isectPoint, new Plane3d(normal, snap.isectPoint)));
        }

        return snaps;
    }

    /**
     * Both x and y must differ by more than 1e-6. A drag along only one axis would give a
     * zero-area footprint, so it is not treated as a block.
     */
    private boolean xAndYDifferent(MouseHistory.Point p1, MouseHistory.Point p2) {
        return !theUtil.eq(p1.p.x, p2.p.x, 1e-6) && !theUtil.eq(p1.p.y, p2.p.y, 1e-6);
    }

    /**
     * A press followed by a drag to a point that differs in x and y is BLOCK. Example: the history
     * holds (0,0,0) and a dragged (2,3,0), with one or two committed points. Any other history
     * with at least one committed point is POLY. A history made only of hover points, with nothing
     * committed, is UNKNOWN.
     */
    private Mode getMode() {
        final NewBlockageTool tool = this;
        final int nPoints = tool.d_points.getHistory().size();
        if (nPoints == 0) {
            return Mode.UNKNOWN;
        }

        final int nCommitted = tool.d_points.committedSize();
        // All four conditions must hold at once: one or two commits, exactly two history points, a
        // last point marked as dragged, and corners that differ in both x and y.
        if (nCommitted > 0 && nCommitted <= 2 && // only for first 1 or two clicks
            nPoints == 2 && // always exactly 2 points in history when creating AA blocks
            tool.d_points.getHistory().peekLast().dragged && // the second point described the drag end for a block
            xAndYDifferent(tool.d_points.getHistory().peekFirst(), tool.d_points.getHistory().peekLast())) // point must be differ in X and Y to make a block
        {
            return Mode.BLOCK;
        }

        if (nCommitted == 0) {
            return Mode.UNKNOWN;
        }

        if (nPoints >= 1) {
            return Mode.POLY;
        }

        return Mode.UNKNOWN;
    }

    /**
     * Builds the obstacle geometry from the clicked points. Returns null if no best guess can be determined.
     */
    private IGeomNode getShape(MerlinData md) {
        // Tries candidate planes in a fixed order of fallbacks: planes from room snaps, then a
        // plane fitted through points snapped to room geometry, then a plane fitted through the
        // raw points. The first plane that yields a valid extruded polygon wins.
        final Mode mode = getMode();

        if (mode == Mode.BLOCK) {
            LOGGER.log(Level.FINE, "Constructing AA box");
            return getAABlockShape();
        }

        // Copies the committed points only, so the hover point under the cursor never becomes a
        // vertex.
        final List<MouseHistory.Point> points = new ArrayList<>(d_points.getCommittedHistory());
        LOGGER.log(Level.FINE, "Constructing poly {0}", points.size());
        // Projects every committed point onto a given plane, giving the polygon outline for that
        // plane.
        final Function<Plane3d, List<Point3d>> mapPointsToPlane = plane -> points.stream().map(p -> plane.projectOntoPlane(p.p)).collect(Collectors.toList());

        /**
         * Returns null if it can't use the given plane to make a valid polygon.
         */
        final Function<Plane3d, IGeomNode> getGeomForPlane = plane -> {
            // Builds a solid on one plane, or returns null so the caller moves on to its next
            // candidate.
            final List<Point3d> projPoints = mapPointsToPlane.apply(plane);

            final Model faceModel = new Model();
            // If adding the projected outline fails or produces no faces, the points do not form a
            // usable polygon on this plane.
            if (!faceModel.addPolygonFace(0, plane, (Point3d[]) theUtil.toArray(projPoints)) || faceModel.getFaces().isEmpty()) {
                return null;
            }

            // Starts with padding of -0.25 and +0.25, and widens it by the plane.dot value of each
            // point. Example: dot values 0 and 1.0 give offsetBase 1.0 and offsetExtrusion -0.25.
            // The face moves up by 1.0 along the normal and is extruded by -1.25, so the solid
            // covers -0.25 to 1.0 and is never thinner than 0.5.
            double offsetExtrusion = -0.25;
            double offsetBase = 0.25;
            for (MouseHistory.Point p : points) {
                final double dist = plane.dot(p.p);
                if (dist < offsetExtrusion) {
                    offsetExtrusion = dist;
                }
                if (dist > offsetBase) {
                    offsetBase = dist;
                }
            }

            final Vector3d offsetDir = Util3D.scale(plane.getNormal(), offsetBase);
            final TransformInfo tiUp = TransformUtil.translate(offsetDir).getInfo();
            final Vector3d extrudeDir = Util3D.scale(plane.getNormal(), offsetExtrusion - offsetBase);

            // Only faces that come back as IPolygon after the shift are extruded; other face types
            // are dropped before grouping.
            final List<IGeom> geoms = new ArrayList<>(faceModel.getFaces().size());
            for (Face face : faceModel.getFaces()) {
                final IFace gface = face.toGeomFace();
                final IFace tface = gface.transform(tiUp, 1);
                if (tface instanceof IPolygon) {
                    final ExtrudedPoly epoly = new ExtrudedPoly((IPolygon)tface, extrudeDir);
                    geoms.add(epoly);
                }
            }
            final IGeom geom = GeomUtil.group(geoms);
            return GeomNodeUtil.newNode(geom);
        };

        // build collection of snaps to room, eliminating any points that have the same plane
        final List<Pair<Point3d,Plane3d>> roomPoints = theUtil.map(points, p -> p.snap).stream().flatMap(si -> getRoomPoints(md, si).stream()).collect(Collectors.toList());

        // Merges room planes that are equal within 1e-6 and counts the snaps that fell on each
        // one. This count becomes the tiebreaker when projected areas are zero.
        final List<Pair<Plane3d,ModifiableInt>> usedRoomPlanes = new ArrayList<>();
        for (Pair<Point3d, Plane3d> rp : roomPoints) {
            boolean found = false;
            for (Pair<Plane3d,ModifiableInt> planeEntry : usedRoomPlanes) {
                if (planeEntry.v1.epsilonEquals(rp.v2, 1e-6)) {
                    planeEntry.v2.value++;
                    found = true;
                }
            }
            if (!found) {
                usedRoomPlanes.add(new Pair<>(rp.v2, new ModifiableInt(1)));
            }
        }

        if (!usedRoomPlanes.isEmpty()) {
            final Map<Plane3d, Double> planeAreas = new HashMap<>();

            // For each candidate plane, measures the area of the committed points projected onto
            // it. A larger area means the outline lies more across that plane than edge-on to it.
            double maxPlaneArea = 0;
            for (Pair<Plane3d, ModifiableInt> entry : usedRoomPlanes) {
                final List<Point3d> projPoints = mapPointsToPlane.apply(entry.v1);
                final double area = Util3D.simplePolygonArea(projPoints);
                if (area > maxPlaneArea) {
                    maxPlaneArea = area;
                }
                planeAreas.put(entry.v1, area);
            }

            final Comparator<Pair<Plane3d, ModifiableInt>> planeComparator;
            // Sorts by descending area. If every area is 0, it sorts by descending snap count
            // instead. Example: a floor with area 6 comes before a wall with area 0; with all
            // areas 0, a plane hit by 3 snaps comes before one hit by 1.
            if (maxPlaneArea > 0) {
                planeComparator = (e1, e2) -> Double.compare(planeAreas.get(e2.v1), planeAreas.get(e1.v1));
            } else {
                planeComparator = (e1, e2) -> Integer.compare(e2.v2.value, e1.v2.value);
            }

            // Candidates are tried lazily in sorted order, so later planes are only built if
            // earlier ones return null.
            final Optional<IGeomNode> result = usedRoomPlanes.stream()
                .sorted(planeComparator)
                .map(entry -> getGeomForPlane.apply(entry.v1))
                .filter(geom -> geom != null)
                .findFirst();
            if (result.isPresent()) {
                return result.get();
            }
        } // otherwise, the points could have come from Z=0 objects that were placed. Can we place against them?

        // No luck. However, if points snapped against room geometry (IEgressOccupiable), we could still use those
        // snap points directly, but only if they yield a plane.
        final List<Point3d> planePoints = new ArrayList<>();
        // Second fallback: for each snapped point, takes one intersection that lies on an
        // IEgressOccupiable and uses that hit position.
        for (MouseHistory.Point p : points) {
            if (p.snapped) {
                final Optional<Point3d> snappedToRoom = p.snap.snaps.stream().filter(
                    isect -> isect.obj instanceof IEgressOccupiable).map(isect -> isect.isectPoint).findAny();
                if (snappedToRoom.isPresent()) {
                    planePoints.add(snappedToRoom.get());
                }
            }
        }
        // At least three such positions are needed to fit a plane; a null plane moves on to the
        // last fallback.
        if (planePoints.size() >= 3) {
            final Plane3d plane = Util3D.simplePolygonPlane(planePoints, true, 1e-6);
            if (plane != null) {
                final IGeomNode result = getGeomForPlane.apply(plane);
                if (result != null) {
                    return result;
                }
            }
        }

        // last effort, see if the points form a plane among themselves
        planePoints.clear();
        // Last fallback: fits a plane straight through the committed point positions.
        planePoints.addAll(theUtil.map(points, p -> p.p));
        final Plane3d plane = Util3D.simplePolygonPlane(planePoints, true, 1e-6);
        if (plane != null) {
            final IGeomNode result = getGeomForPlane.apply(plane);
            if (result != null) {
                return result;
            }
        }

        // No plane worked, so finish adds nothing and only resets.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void finish() {
        // Shape building happens before the operation is queued, so the queued operation only
        // inserts ready-made geometry.
        final MerlinData data = MerlinApp.getApp().getData();
        IGeomNode shape = getShape(data);

        /*
         * If valid polygon then create the new object from this tool.
         */
        if (shape != null) {
            // The write lock and the undo group are always closed in finally, even if the add
            // throws. In that case nextName is skipped, so the current name is used again next
            // time.
            final MerlinOp op = new SimpleOp((app,md) -> {
                md.beginWrite();
                Undo.begin(Intl.intl("Add Obstacle"));
                try {
                    final String blockageName = md.blockageNameGen.getCurrentName();
                    final EgressBlockage blockage = new EgressBlockage(blockageName);
                    blockage.setSearchGeom(shape);
                    AddObject.add(md, md.blockages, Collections.singleton(blockage));

                    md.blockageNameGen.nextName();

                } finally {
                    Undo.end(md);
                    md.endWrite();
                }
            });
            UIHook.run(null, "NewBlockageTool.finish", op, 4);
        }

        // Resets whether or not an obstacle was created, so the next drawing starts from an empty
        // history.
        reset();
        super.finish();
    }

    /** {@inheritDoc} */
    @Override
    public void cancel() {
        reset();
        super.cancel();
    }


    /**
     * Routes mouse events into the tool's history, refreshes the status line, and decides from the
     * mode and the button when to finish or cancel.
     */
    protected static class Func extends AToolFunction<NewBlockageTool> {

        private final MerlinData d_md;

        public Func(MerlinData md) {
            d_md = md;
        }

        /** {@inheritDoc} */
        @Override
        public Pair<SnapMode,IIsectFilter> getSnapInfo(NewBlockageTool tool) {
            return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
        }

        /** {@inheritDoc} */
        @Override
        public ISnapConstraint getSnapConstraint(NewBlockageTool tool) {
            // The predicate accepts only snaps taken from a face with a present, non-zero normal,
            // which are the normals getRoomPoints later turns into planes.
            return new RoomSnapConstraint(d_md, tool.getDefaultConstraint(), snap -> snap.searchType.fromFace && (snap.getFaceNormal != null) && (snap.getFaceNormal.get().lengthSquared() != 0));
        }

        /** {@inheritDoc} */
        @Override
        public Cursor getCursor(NewBlockageTool tool) {
            return null; // default cursor
        }

        /** {@inheritDoc} */
        @Override
        public void mousePressed(NewBlockageTool tool, MouseEvent e) {
            // Each handler passes the current snapped location from getP1 to the history, then
            // refreshes the status line.
            tool.d_points.mousePressed(tool, e, tool.getP1());
            tool.updateStatusMessage();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseReleased(NewBlockageTool tool, MouseEvent e) {
            tool.d_points.mouseReleased(tool, e, tool.getP1());
            tool.updateStatusMessage();

            // The mode is read after the release has been recorded, so it reflects the point that
            // was just committed.
            final Mode mode = tool.getMode();

            // Right-click finishes only a POLY shape with at least three committed points; in
            // every other case, BLOCK included, it cancels.
            if (e.getButton() == MouseEvent.BUTTON3) {
                // Right mouse click while in polygon mode with at least 3 points
                if (mode == Mode.POLY && tool.d_points.committedSize() >= 3) {
                    tool.finish();
                    return;
                }

                // Cancel if the above conditions are not met
                tool.cancel();
                return;
            }

            // any other button
            if (mode == Mode.BLOCK && tool.d_points.committedSize() == 2) { // block is done after releasing NOT if release is first too ie single click without draging
                tool.finish();
                return;
            }
        }

        /** {@inheritDoc} */
        @Override
        public void mouseDragged(NewBlockageTool tool, MouseEvent e) {
            tool.d_points.mouseDragged(tool, e, tool.getP1());
            tool.updateStatusMessage();
        }

        /** {@inheritDoc} */
        @Override
        public void mouseMoved(NewBlockageTool tool, MouseEvent e) {
            tool.d_points.mouseMoved(tool, e, tool.getP1());
            tool.updateStatusMessage();
        }

        /** {@inheritDoc} */
        @Override
        public String getStatusMessage(NewBlockageTool tool) {
            // Example: after two polygon clicks, nCommitted is 2, so the text reads "Obstacle -
            // Point 3: <location>" with no extra hint until a third point exists.
            final String toolDesc = Intl.intl("Click+drag to create an axis-aligned block obstacle or single-click multiple points to create a polygonal obstacle.");
            String msg = "";

            final int nPoints = tool.d_points.getHistory().size();
            if (nPoints == 0) {
                // No points have been clicked, so it is transitional when idle waiting for click
                return toolDesc;
            }

            final int nCommitted = tool.d_points.committedSize();

            // always update message as we have at least 1 point
            if (nPoints >= 1) {
                // The number is the next point to be placed (committed + 1), and the location is
                // the newest history point, which is often the hover point.
                msg = String.format(Intl.intl("Obstacle - Point %d: %s"), nCommitted + 1,
                    tool.toString(tool.d_points.getHistory().peekLast().p));
            }

            // Append mode-specific instructions to the message
            final Mode mode = tool.getMode();
            switch (mode) {
            case BLOCK:
                if (!msg.isEmpty()) {
                    msg += " - ";
                }
                msg += Intl.intl("Release to create an axis-aligned block obstacle.");
                break;
            case POLY:
                // Append the cancel/finish instructions only after three or more points:
                if (nCommitted >= 3) {
                    if (!msg.isEmpty()) {
                        msg += " - ";
                    }
                    msg += Intl.intl(
                        "Continue left-clicking to add more points, or right-click to close the polygon and create the obstacle.");
                }
                break;
            case UNKNOWN:
                // provide tool instructions
                if (!msg.isEmpty()) {
                    msg += " - ";
                }
                msg += toolDesc;
                break;
            } 
            return msg;
        }
    }
}
