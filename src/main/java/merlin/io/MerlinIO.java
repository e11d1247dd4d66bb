package merlin.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;

/**
 * Writes models to .pth files. A file is a Java object stream holding: the file version (an int), the model
 * (MerlinData), then the topology of each egress object of the model in the order of topoObjects.
 */
public class MerlinIO {
	/** File versions; a file records the version of the program that wrote it. */
	public enum Version {
		VER_0028(28), VER_0104(104), VER_0107(107), VER_0109(109), VER_0116(116), VER_0121(121), VER_0124(124), VER_0139(139),
		VER_0140(140), VER_0152(152);

		public final int num;

		Version(int num) {
			this.num = num;
		}

		public static Version curr() {
			return values()[values().length - 1];
		}
	}

	public static void writeModel(String path, MerlinData md) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
			writeModel(out, md);
		}
	}

	public static void writeModel(OutputStream out, MerlinData md) throws IOException {
		md.beginRead();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeInt(Version.curr().num);
			oos.writeObject(md);
			for (IEgressObj obj : topoObjects(md))
				obj.writeTopology(oos);
			oos.flush();
		} finally {
			md.endRead();
		}
	}

	/** The egress objects of the model, in a fixed order (root groups in order, depth first). */
	static List<IEgressObj> topoObjects(MerlinData md) {
		List<IEgressObj> objs = new ArrayList<>();
		for (Composite<?> root : md.getRoots())
			objs.addAll(root.getDeepMembers(IEgressObj.class));
		return objs;
	}
}
