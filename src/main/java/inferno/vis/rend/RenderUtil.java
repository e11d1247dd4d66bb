/*
 * Converts a vecmath matrix into a buffer OpenGL can load, decides whether rooms and their
 * triangles are drawn or animated, and draws discs, circles, boxes, line segments and colours in
 * immediate mode. The visibility helpers share one test: animation counts as on unless the view
 * filters out every animation filter entry. Each drawing helper opens and closes its own
 * glBegin/glEnd pair, so callers must not call one inside another begin block.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.LineSeg3D;

/**
 * Renderer utility
 * 
 */
public class RenderUtil {

    /**
     * Convert matrix into 4x4 column-major array in native order
     */
    public static DoubleBuffer toGLTransform(Matrix4d xform) {
	// Holds 16 doubles of 8 bytes each in a direct buffer in native byte order, the layout GL
	// reads from Java.
	DoubleBuffer tempBuf = ByteBuffer.allocateDirect(16 * 8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
	return toGLTransform(xform, tempBuf);
    }

    /**
     * Writes the four columns one after another from the buffer's current position, which gives
     * column-major order: element 4 of the result is row 0 of column 1. The buffer needs 16 free
     * slots.
     */
    public static DoubleBuffer toGLTransform(Matrix4d xform, DoubleBuffer tempBuf) {
	double[] temp = new double[4];
	for (int m = 0; m < 4; m++) {
	    xform.getColumn(m, temp);
	    tempBuf.put(temp);
	}
	// Rewinds the buffer so GL reads it from the first element.
	tempBuf.position(0);
	return tempBuf;
    }

    public static boolean isVisible(GLView view, KB kb, ANode room) {
	boolean animating = !view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class);
	// While animating, don't paint non-animating rooms that are part of an elevator
	if (animating && room.getAnimationId() < 0 && view.getElevatorNodes(kb.getElevatorModel()).contains( room ) )
	    return false;
	// Every room is drawn except in the single case tested above, whether or not it belongs to an
	// elevator.
	return true;
    }

    public static boolean isAnimating(GLView view, KB kb, ANode room) {
	boolean animating = !view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class);
	// An animation id of zero or more marks the room as animated, but only while animation is not
	// filtered out.
	if (animating && room.getAnimationId() >= 0)
	    return true;
	return false;
    }
    
    /**
     * Returns true as soon as one triangle's room is visible; an empty list gives false.
     */
    public static boolean isComponentVisible(GLView view, KB kb, Tri ... connectedTris ) {
	for(Tri tri : connectedTris) {
	    if(isVisible(view, kb, tri.node) )
		return true;
	}
	
	return false;
    }

    /**
     * Returns null for an empty list, for triangles from different rooms (compared by reference)
     * or for a room that is not animating.
     */
    public static Matrix4d getAnimXform(GLView view, KB kb, Tri ... connectedTris) {
	if(connectedTris.length == 0)
	    return null;
	
	ANode node = connectedTris[0].node;
	for(int m=1;m<connectedTris.length;m++) {
	    if(connectedTris[m].node != node)
		return null;
	}
	
	if(isAnimating(view, kb, node))
	    return node.getAnimXform();
		
	return null;
    }
    
    public static void renderDisc2(double radSmall, double radBig, int numInc) {
	GL11.glBegin(GL11.GL_TRIANGLE_STRIP);

	double deg2rad = (Math.PI / 180);

	GL11.glVertex2d(0, 0);

	// numInc is not used; the step is fixed at 10 degrees
	int q = 0;

	// Alternates inner and outer ring points every 10 degrees, 36 pairs in all, so each step adds
	// two strip triangles.
	for (q = 0; q < 360; q += 10) {
	    double degInRad = q * deg2rad;
	    GL11.glVertex2d(Math.cos(degInRad) * radSmall, Math.sin(degInRad) * radSmall);
	    GL11.glVertex2d(Math.cos(degInRad) * radBig, Math.sin(degInRad) * radBig);
	}

	// Repeats the 0-degree pair at 360 degrees to close the ring.
	q = 360;
	{
	    double degInRad = q * deg2rad;
	    GL11.glVertex2d(Math.cos(degInRad) * radSmall, Math.sin(degInRad) * radSmall);
	    GL11.glVertex2d(Math.cos(degInRad) * radBig, Math.sin(degInRad) * radBig);
	}
	GL11.glEnd();
    }

    public static void renderDisk(double radBig) {
	GL11.glBegin(GL11.GL_TRIANGLE_FAN);

	double deg2rad = (Math.PI / 180);

	GL11.glVertex2d(0, 0);

	int numInc = 10;

	int q = 0;

	// Emits 36 rim points after the centre, and the fan joins each neighbouring pair to the
	// centre.
	for (q = 0; q < 360; q += numInc) {
	    double degInRad = q * deg2rad;
	    GL11.glVertex2d(Math.cos(degInRad) * radBig, Math.sin(degInRad) * radBig);
	}

	q = 360;
	{
	    double degInRad = q * deg2rad;
	    GL11.glVertex2d(Math.cos(degInRad) * radBig, Math.sin(degInRad) * radBig);
	}
	GL11.glEnd();
    }

    public static void renderCircle(double radBig, int numSegs) {
	GL11.glBegin(GL11.GL_LINE_LOOP);

	double deg2rad = (Math.PI / 180);

	int numInc = 10;

	int q = 0;

	// A line loop joins the last point back to the first, so no 360-degree point is added.
	for (q = 0; q < 360; q += numInc) {
	    double degInRad = q * deg2rad;
	    GL11.glVertex2d(Math.cos(degInRad) * radBig, Math.sin(degInRad) * radBig);
	}
	GL11.glEnd();
    }

    public static void renderBox(Box3d box) {
	GL11.glBegin(GL11.GL_QUADS);
	Point3d[][] faces = box.getFaces();
	for (Point3d[] pts : faces) {
	    // Sends only the first four points of each face, as one quad.
	    for (int m = 0; m < 4; m++) {
		Point3d currP = pts[m];
		GL11.glVertex3d(currP.x, currP.y, currP.z);
	    }
	}
	GL11.glEnd();
    }

    public static Color toColor(Color3b col) {
	return new Color(toColorCC(col.x), toColorCC(col.y), toColorCC(col.z));
    }

    private static int toColorCC(byte ccb) {
	// Masks the byte to an unsigned value: -1 gives 255, and -128 gives 128.
	return 255 & ccb;
    }

    public static void lineSeg(LineSeg3D lineSeg) {
	Point3d p1 = lineSeg.getP1();
	Point3d p2 = lineSeg.getP2();
	GL11.glBegin(GL11.GL_LINES);
	// Raises both ends by 0.01 in z so the line sits just above a surface at the same height.
	GL11.glVertex3d(p1.x, p1.y, p1.z + 0.01);
	GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
	GL11.glEnd();
    }

    public static void lineSeg(Point3d loc, Vector3d dirVec) {
	Point3d p2 = new Point3d(loc);
	p2.add(dirVec);
	GL11.glBegin(GL11.GL_LINES);
	GL11.glVertex3d(loc.x, loc.y, loc.z + 0.01);
	GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
	GL11.glEnd();
    }
    
    public static void lineTo(Point3d loc, Point3d pt) {
	GL11.glBegin(GL11.GL_LINES);
	GL11.glVertex3d(loc.x, loc.y, loc.z + 0.01);
	GL11.glVertex3d(pt.x, pt.y, pt.z + 0.01);
	GL11.glEnd();
    }

    public static void glColor4(int r, int g, int b, int a) {
	// Maps 0..255 to 0..1; for example, 128 gives about 0.502.
	GL11.glColor4d(r/255.0, g/255.0, b/255.0, a/255.0);
    }
    
    public static void glColor4(Color c) {
	// Casting to byte keeps the low eight bits, so 200 becomes -56, which glColor4ub reads as
	// unsigned 200.
	GL11.glColor4ub((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue(), (byte) c.getAlpha());
    }

}
