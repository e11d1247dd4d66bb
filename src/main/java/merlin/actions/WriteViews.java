/*
 * Serializes every camera under the model's camera tree into one JSON object and writes it to a
 * UTF-8 file. writeInputFile reads each camera's recorded state and builds one JSON object per
 * view from it. toJson turns each of the three 3D vectors of a state into an [x, y, z] array.
 */
package merlin.actions;

import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.data.MerlinData;
import merlin.data.camera.Camera;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

/** Writes the model's saved views (cameras) as JSON for the results viewer: {"views":[{name,type,loc,ref,up,zoom,zoomLoc,fov}]}. */
public class WriteViews {

	public static void writeInputFile(MerlinData md, String path) throws IOException {
		JSONArray views = new JSONArray();
		// getDeepMembers descends into nested camera groups, so cameras inside folders are written
		// too, each named by its path from the camera root.
		for (Camera cam : md.cameras.getDeepMembers(Camera.class)) {
			CameraRecord cr = cam.getCameraState();
			JSONObject v = new JSONObject();
			v.put("name", InfernoUtil.getPathName(md, md.cameras, cam, false));
			// Any frustum that is not orthographic is read as a perspective frustum, so the
			// meaning of "fov" depends on "type".
			if (cr.frustum instanceof OrthoCamera.FrustumRecord) {
				v.put("type", "ortho");
				v.put("fov", ((OrthoCamera.FrustumRecord) cr.frustum).worldHeight);	// world height for ortho views
			} else {
				v.put("type", "perspective");
				v.put("fov", ((PerspectiveCamera.FrustumRecord) cr.frustum).fov);
			}
			v.put("loc", toJson(cr.loc));
			v.put("ref", toJson(cr.ref));
			v.put("up", toJson(cr.up));
			v.put("zoom", cr.zoom);
			JSONArray zl = new JSONArray();
			// zoomLoc is 2D, so it is written as a two-element array instead of going through
			// toJson.
			Tuple2d z = cr.zoomLoc;
			zl.add(z.x);
			zl.add(z.y);
			v.put("zoomLoc", zl);
			views.add(v);
		}
		JSONObject root = new JSONObject();
		root.put("views", views);
		// try-with-resources closes the writer even if print throws.
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(path)) {
			out.print(root.toJSONString());
		}
	}

	private static JSONArray toJson(Tuple3d t) {
		JSONArray a = new JSONArray();
		a.add(t.x);
		a.add(t.y);
		a.add(t.z);
		return a;
	}
}
