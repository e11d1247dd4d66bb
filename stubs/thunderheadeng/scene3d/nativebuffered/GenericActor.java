/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.GenericActor (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Lines and points drawn directly in a scene (tool feedback, debug displays). The data is built between resetData() and
 * finalizeData(); it is kept but not drawn in this stand-in.
 */
public class GenericActor implements IRenderable, IDisplayable, Serializable {
    private static final long serialVersionUID = 1L;

    /** A line from p1 to p2 (p2 null for a point) in a color (null for the actor's edge or vertex color). */
    public static class Prim implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Point3d p1, p2;
        public final Color color;

        Prim(Point3d p1, Point3d p2, Color color) {
            this.p1 = new Point3d(p1);
            this.p2 = p2 == null ? null : new Point3d(p2);
            this.color = color;
        }
    }

    private Color d_faceColor = Color.WHITE, d_edgeColor = Color.BLACK, d_vertexColor = Color.BLACK;
    private int d_pointSize = 1, d_lineWidth = 1;
    private boolean d_visible = true;
    private List<Prim> d_building = new ArrayList<>(), d_prims = new ArrayList<>();

    public void setFaceColor(Color c) {
        d_faceColor = c;
    }

    public void setEdgeColor(Color c) {
        d_edgeColor = c;
    }

    public void setVertexColor(Color c) {
        d_vertexColor = c;
    }

    public void setPointSize(int size) {
        d_pointSize = size;
    }

    public void setLineWidth(int width) {
        d_lineWidth = width;
    }

    public void setVisible(boolean visible) {
        d_visible = visible;
    }

    public boolean isVisible() {
        return d_visible;
    }

    /** Starts new data (the shown data stays until finalizeData). */
    public void resetData() {
        d_building = new ArrayList<>();
        d_prims = new ArrayList<>();
    }

    public void addLine(Point3d p1, Point3d p2) {
        addLine(p1, p2, null);
    }

    public void addLine(Point3d p1, Point3d p2, Color color) {
        d_building.add(new Prim(p1, p2, color));
    }

    public void addPoint(Point3d p) {
        addPoint(p, null);
    }

    public void addPoint(Point3d p, Color color) {
        d_building.add(new Prim(p, null, color));
    }

    /** Makes the data built since resetData the shown data. */
    public void finalizeData() {
        d_prims = d_building;
        d_building = new ArrayList<>();
    }
}
