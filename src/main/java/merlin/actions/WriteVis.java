/*
 * Writes the model's collected geometry as one binary file for the viewer, gzip-compressed on
 * request. writeVis gathers the geometry objects through InfernoUtil. For each one it writes a
 * header of name, type and color, then the same geometry converted twice at tolerance TOL: once to
 * triangles and once to line segments. The private write helper emits one point as three floats,
 * so the double coordinates are narrowed to float precision.
 */
package merlin.actions;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Point3d;

import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Triangle;

/**
 * Writes the model's walkable geometry for the results viewer (binary, big-endian): "PFGEOM", version 1, object count,
 * then per object its name, InfernoType ordinal, RGBA color (floats), triangle count and 9 floats per triangle, segment
 * count and 6 floats per segment.
 */
public class WriteVis {
	/**
	 * Tolerance passed to GeomUtil for both the triangle and the line-segment conversion.
	 */
	private static final double TOL = 0.01;

	public static void writeVis(MerlinData md, File f, boolean gzip) throws IOException {
		List<InfernoGeom> igeoms = InfernoUtil.collectInfernoGeom(md).igeoms;
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
		// With gzip the GZIPOutputStream wraps the buffered file stream; closing the
		// DataOutputStream closes the whole chain, which also finishes the gzip data.
		try (DataOutputStream out = new DataOutputStream(gzip ? new GZIPOutputStream(os) : os)) {
			out.writeUTF("PFGEOM");
			out.writeInt(1);
			out.writeInt(igeoms.size());
			for (InfernoGeom ig : igeoms) {
				// Sources without a name get an empty string, so each record still starts with a
				// UTF field and a reader stays aligned.
				out.writeUTF(ig.source instanceof INamed ? ((INamed) ig.source).getName() : "");
				out.writeInt(ig.type.ordinal());
				// A missing display-props object or color falls back to light gray;
				// getRGBComponents(null) yields four floats (red, green, blue, alpha), each in
				// 0..1.
				Color c = ig.displayProps != null && ig.displayProps.getColor() != null ? ig.displayProps.getColor() : Color.LIGHT_GRAY;
				for (float v : c.getRGBComponents(null))
					out.writeFloat(v);
				// Each triangle adds 3 points of 3 floats, 9 floats in all, after the count
				// written just before them.
				List<Triangle> tris = GeomUtil.convertToTriangles(TOL, ig.geom);
				out.writeInt(tris.size());
				for (Triangle t : tris)
					for (int m = 0; m < 3; m++)
						write(out, t.getPoint(m));
				List<LineSeg> segs = GeomUtil.convertToLineSegs(TOL, ig.geom);
				out.writeInt(segs.size());
				for (LineSeg s : segs) {
					write(out, s.p1);
					write(out, s.p2);
				}
			}
		}
	}

	private static void write(DataOutputStream out, Point3d p) throws IOException {
		out.writeFloat((float) p.x);
		out.writeFloat((float) p.y);
		out.writeFloat((float) p.z);
	}
}
