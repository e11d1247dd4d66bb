package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import merlin.Intl;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;

import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.Warning;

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

	/** The file was written by a newer version of the program. */
	public static class BadVersionException extends IOException {
		private static final long serialVersionUID = 1L;

		public BadVersionException(String msg) {
			super(msg);
		}
	}

	/** A model read from a file, with what the reader had to change in it. */
	public static class OpenResult {
		public final MerlinData data;
		public final List<Warning> warnings;

		public OpenResult(MerlinData data, List<Warning> warnings) {
			this.data = data;
			this.warnings = warnings;
		}
	}

	/**
	 * Reads a model file. Questions about converting an older file go to the decisions.
	 * @param parent the window the reading is done for (the progress is shown through showProgress)
	 */
	public OpenResult openModel(Component parent, String filename, Consumer<TaskProgress> showProgress, MerlinOIS.DecisionMaker decisions) throws IOException {
		try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(filename)), false, showProgress)) {
			MerlinData md = ois.readModel(decisions);
			return new OpenResult(md, ois.getWarnings());
		} catch (ClassNotFoundException e) {
			throw new IOException(String.format(Intl.intl("Unknown object type in the file: %s"), e.getMessage()), e);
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
