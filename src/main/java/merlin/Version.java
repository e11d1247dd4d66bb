/*
 * Holds the product name, its revision strings and the titles built from them, plus a check for a
 * 64-bit JVM.
 */
package merlin;

import java.util.StringTokenizer;

public class Version {
	public static final String NAME = "Pathfinder";
	public static final String FULL_NAME;
	
	public static final String BITS = is64Bit() ? "x64" : "x86";
	
	public static final String BASE_TITLE;

	
	static {
		// REVISION can be read here before its declaration because it is a compile-time constant;
		// for a revision like 7.2.0, FULL_NAME becomes Pathfinder 7, with x64 added on a 64-bit
		// JVM.
		String revision = Version.REVISION;
		StringTokenizer tok = new StringTokenizer(revision, ".");
		assert tok.countTokens() >= 2;
		String version = tok.nextToken();
		FULL_NAME = String.format("%s %s%s", NAME, version, is64Bit() ? " x64" : "");
		BASE_TITLE = FULL_NAME;
	}
	 
	// bit-length of the running JVM
	public static boolean is64Bit() {
		String vmarch = System.getProperty("sun.arch.data.model", null);
		if (vmarch == null) {
			String vmName = System.getProperty("java.vm.name").toLowerCase();
			return vmName.indexOf("64") >= 0;
		}
		else {
			return vmarch.equals("64");
		}
	}
	
	public static final String REVISION = "2022.1.0413";
	public static final String LM_VERSION = "2022.04";
}
