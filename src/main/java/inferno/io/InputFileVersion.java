/*
 * Integer version numbers 1 to 13 for input files, one constant per version, with CURR_VERSION
 * naming the newest, 13; a new version means adding a constant and moving CURR_VERSION to it.
 */
package inferno.io;

public class InputFileVersion {
    public static final int VERSION_001 = 1;
    public static final int VERSION_002 = 2;
    public static final int VERSION_003 = 3;
    public static final int VERSION_004 = 4;
    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;
    public static final int VERSION_008 = 8;
    public static final int VERSION_009 = 9;
    public static final int VERSION_010 = 10;
    public static final int VERSION_011 = 11;
    public static final int VERSION_012 = 12;
    public static final int VERSION_013 = 13;
    
    public static final int CURR_VERSION = VERSION_013;
}
