package common.io;

import java.io.File;

/** Names of the files of one simulation, from the model's directory and base name. */
public class FileUtil {

	/** the simulator input file */
	public static File getInputFn(File dir, String rootFn) {
		return new File(dir, rootFn + ".txt");
	}

	/** the imported geometry shown with results */
	public static File getVisFn(File dir, String rootFn) {
		return new File(dir, rootFn + "_geom.bin");
	}

	/** the saved views shown with results */
	public static File getViewsFn(File dir, String rootFn) {
		return new File(dir, rootFn + "_views.json");
	}
}
