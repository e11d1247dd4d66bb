/*
 * Declares typed preference keys with their defaults and routes every read and write through one
 * TeciProps store. That store is the application's own preferences unless installAlternate has put
 * another one in place, which instance checks on each call. The typed getters and setters forward
 * to that store, and the UnitDouble forms convert to and from a plain double in a given unit. A
 * stored version number records which Version the preferences were saved under: save writes the
 * newest constant, and getVersion maps the stored number back, falling back to the oldest.
 */
package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class MerlinPrefs {
    public static final String SYSTEM_FP = "fp";

    //version of merlin
    static public enum Version {
	/**
	 * VERSION stores these by ordinal and getVersion indexes values() with it, so new constants
	 * belong at the end and existing ones must keep their order.
	 */
	VER_0000,
	VER_0001,
	VER_0002,
	VER_0003,
	VER_0004,

	;
	
	/**
	 * Returns the last declared constant, so with VER_0000 through VER_0004 it yields VER_0004,
	 * ordinal 4.
	 */
	static Version curr() {
		return values()[values().length -1];
	}
    };
    /**
     * Defaults to ordinal 0, so a store with no saved version reads as VER_0000.
     */
    static public final TypedProp<Integer> VERSION = new TypedProp<Integer>("Pathfinder.version", Version.VER_0000.ordinal());
    /**
     * Defaults to the name of the SI unit system.
     */
    static public final TypedProp<String> KEY_UNITSYSTEM_PROP = new TypedProp<String>("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());

    // prefs etc.
    static public final TypedProp<Boolean> BACKUP_AUTOSAVE = new TypedProp<Boolean>("Backup.autosave", true);
    static public final TypedProp<Boolean> BACKUP_BACKUPONOPEN = new TypedProp<Boolean>("Backup.backupOnOpen", true);
    /**
     * The default is the backup library's autosave period, expressed in minutes.
     */
    static public final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = new TypedProp<Double>("Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));
    static public final TypedProp<Boolean> CHECK_VERSION_STARTUP = new TypedProp<Boolean>("CHECK_VERSION_STARTUP", true);
    static public final TypedProp<Boolean> BACKUP_CUSTOMDIR = new TypedProp<Boolean>("Backup.customdir", false);
    static public final TypedProp<String> BACKUP_CUSTOMDIR_PATH = new TypedProp<String>("Backup.customdir.path", "");
    static public final TypedProp<Boolean> BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT = new TypedProp<Boolean>("Backup.writesnapshotsbydefault", true);
    static public final TypedProp<Boolean> KEY_ANNOTATE = new TypedProp<Boolean>("AnnotateFloorNames", false);

    // modelview
    static public final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = new TypedProp<Boolean>("ModelView.useHardwareSkinning", false);
    static public final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = new TypedProp<Boolean>("ModelView.useHardwareSkinningGLSL140", false);
    /**
     * Defaults to 268435456, which is 2 to the 28th power.
     */
    static public final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = new TypedProp<Long>("ModelView.rfixed.maxVBSize", 268435456L);
    
    //License Manager
    static public final TypedProp<String> KEY_LICENSEDIR_PROP = new TypedProp<String>("LicenseDir", getDefaultLicenseDir());
    static public final TypedProp<String> KEY_LICENSEDSERVER_PROP = new TypedProp<String>("LicenseServer", "");
    
    //Screenshot props
    static public final TypedProp<String> LastScreenShotAbsoluteProp = new TypedProp<String>("File.lastAbs.ScreenShot", "");
    static public final TypedProp<Integer> LastScreenShotWidth = new TypedProp<Integer>("File.screenShot.width", 1024);
    static public final TypedProp<Integer> LastScreenShotHeight = new TypedProp<Integer>("File.screenShot.height", 768);
    static public final TypedProp<Boolean> LastScreenShotPyroButton = new TypedProp<Boolean>("File.screenShot.pyroButton", true);
    /**
     * Whether or not to create a POV file when taking high resolution screen
     * snapshots.
     */
    static public final TypedProp<Boolean> POVScreenShotPOVFile = new TypedProp<Boolean>("File.screenShot.POVFile", false);
    /**
     * Whether or not to use anti-aliasing when taking high resolution screen
     * snapshots.
     */
    static public final TypedProp<Boolean> POVScreenShotAntiAlias = new TypedProp<Boolean>("File.screenShot.AntiAlias", true);
    /**
     * Whether or not to enable shadows in high resolution screen snapshots.
     */
    static public final TypedProp<Boolean> POVScreenShotShadows = new TypedProp<Boolean>("File.screenShot.Shadows", true);
    
    // Profile warning
    static public final TypedProp<Boolean> ShowCustomProfilesWarning= new TypedProp<Boolean>("ProfilesPanel.showProfilesWarning", true);
        
	static public final TypedProp<Boolean> ShowGuidesProp = new TypedProp<Boolean>("ModelView.showGuides", true);
    static public final TypedProp<Boolean> ShowSystemMouseProp = new TypedProp<Boolean>("ModelView.showSystemMouse", true);
    
    static public final TypedProp<Boolean> ShowTexturesProp3d = new TypedProp<Boolean>("ModelView.3d.showTextures", true);
    static public final TypedProp<Boolean> ShowOutlinesProp3d = new TypedProp<Boolean>("ModelView.3d.showOutlines", true);
    static public final TypedProp<Boolean> DrawWireframeProp3d = new TypedProp<Boolean>("ModelView.3d.drawWireframe", false);
    static public final TypedProp<Boolean> UseSmoothLightingProp3d = new TypedProp<Boolean>("ModelView.3d.useSmoothLighting", true);

    static public final TypedProp<Boolean> ShowTexturesProp2d = new TypedProp<Boolean>("ModelView.2d.showTextures", true);
    static public final TypedProp<Boolean> ShowOutlinesProp2d = new TypedProp<Boolean>("ModelView.2d.showOutlines", true);
    static public final TypedProp<Boolean> DrawWireframeProp2d = new TypedProp<Boolean>("ModelView.2d.drawWireframe", false);
    static public final TypedProp<Boolean> UseSmoothLightingProp2d = new TypedProp<Boolean>("ModelView.2d.useSmoothLighting", false);
    
    static public final TypedProp<Integer> ColorRoomsByProp = new TypedProp<Integer>("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId);
    static public final TypedProp<String> ColorOccTargtesByProp = new TypedProp<String>("ModelView.colorOccTargetsBy", MerlinDispProps.ColorOccTargetsBy.DEFAULT.name());
    
    static public final TypedProp<Boolean> SHOW_OCCTARGET_RESERVATION_MSG = new TypedProp<Boolean>("Remember.ShowOccTargetReservationMsg", true);
        
    @Deprecated 
    static public final TypedProp<Boolean> KEY_USEVERTEXBUFFERS = new TypedProp<Boolean>("ModelView.useVertexBuffers", false);
        
    @Deprecated 
    static public final TypedProp<Boolean> SCENE_SHADERS = new TypedProp<Boolean>("ModelView.scene.shaders", true);
    
    @Deprecated 
    static public final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING = new TypedProp<Double>("ModelView.scene.anisotropicFilter", 4.0);
    
    @Deprecated 
    static public final TypedProp<Integer> SCENE_MULTISAMPLES = new TypedProp<Integer>("ModelView.scene.multisamples", 4);
        
    //results
    static public final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = new TypedProp<Boolean>("Results.openThroughSocket", true);
    // Display
    static public final TypedProp<Double> DISPLAY_EDGE_ERROR = new TypedProp<Double>("Display.edgeError", 0.01);
    static public final TypedProp<Double> DISPLAY_FACE_ERROR = new TypedProp<Double>("Display.faceError", 0.1);

    // Open model dialog
    static public final TypedProp<String> OPEN_DIR_PREF = new TypedProp<String>("LastDir.Open", String.class);
    static public final TypedProp<String> LIB_DLG_LAST_LIB = new TypedProp<String>("LastLib.LibraryDlg", String.class);
    /**
     * The default is the app data directory for Pathfinder, looked up when the class initializes.
     */
    static public final TypedProp<String> LIB_DLG_OPEN_DIR_PREF = new TypedProp<String>("LastDir.LibraryDlg", MerlinApp.getAppDataDir("Pathfinder"));

    // Avatar import
    static public final TypedProp<String> AVATAR_IMPORT_DIR_PREF = new TypedProp<String>("LastDir.AvatarImport", String.class);

    // Optimize mesh
    static public final TypedProp<Boolean> MESH_OPTIMIZATION = new TypedProp<Boolean>("Mesh.optimize", true);

    // Updater
    static public final TypedProp<Boolean> SKIP_UPDATE = new TypedProp<Boolean>("Update.skip", false);
    static public final TypedProp<String> SKIP_UPDATE_VERSION = new TypedProp<String>("Update.skipVersion", "");
    
    /**
     * Joins ALLUSERSPROFILE, Application Data, Pathfinder and license with the platform separator.
     * For example, C:\ProgramData yields C:\ProgramData\Application Data\Pathfinder\license. If
     * the variable is unset, string concatenation puts the text null in front.
     */
    private static String getDefaultLicenseDir()
    {
    	final String dirSep = File.separator;
    	final String programData = System.getenv("ALLUSERSPROFILE");
    	String basePath;
    	final String cp = programData + dirSep + "Application Data" + dirSep;
    	basePath = cp + "Pathfinder";
    	return basePath + dirSep + "license";
    }
    
    /**
     * Null means no alternate is installed, so instance uses the application's preferences.
     */
    private static TeciProps s_installedPrefs = null;
    
    /**
     * Passing null removes an installed alternate, and instance then returns to the application's
     * preferences.
     */
    static public void installAlternate(TeciProps newPrefs) {
	s_installedPrefs = newPrefs;
    }

    /**
     * Checked on every call, so installing or clearing an alternate affects all later reads and
     * writes.
     */
    public static TeciProps instance() {
	if (s_installedPrefs != null) {
	    return s_installedPrefs;
	}
	return Application.getApp().getPrefs();
    }

    public static double getDouble(TypedProp<Double> doubleProp) {
	return instance().getDouble(doubleProp);
    }

    
    /**
     * Tags the stored double with the given unit. The caller must pass the same unit that was used
     * when the value was saved with the unit-aware set.
     */
    public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit unit) {
	return new UnitDouble(instance().getDouble(prop), unit);
    }

    public static float getFloat(TypedProp<Float> floatProp) {
	return instance().getFloat(floatProp);
    }

    public static String getString(TypedProp<String> stringProp) {
	return instance().getString(stringProp);
    }

    public static int getInt(TypedProp<Integer> intProp) {
	return instance().getInt(intProp);
    }

    public static boolean getBoolean(TypedProp<Boolean> boolProp) {
	return instance().getBoolean(boolProp);
    }

    public static long getLong(TypedProp<Long> longProp) {
	return instance().getLong(longProp);
    }

    public static <T> T get(TypedProp<T> prop) {
	return instance().get(prop);
    }

    public static <T> void set(TypedProp<T> prop, T val) {
	instance().set(prop, val);
    }

    /**
     * Converts the value into the given unit before storing it; for example, 2 hours stored with a
     * minute unit saves 120.0.
     */
    public static void set(TypedProp<Double> prop, UnitDouble val, Unit unit) {
	set(prop, val.getValue(unit));
    }

    /**
     * Maps the stored number back to a constant by ordinal. Out-of-range numbers, such as -1 or 7
     * when only five constants exist, fall back to VER_0000.
     */
    public static Version getVersion() {
	int verNum = getInt(VERSION);
	return verNum < Version.values().length && verNum >= 0 ? Version.values()[verNum] : Version.VER_0000; 
    }    
    
    /**
     * Writes only the newest version's ordinal; the other preferences enter the store through set
     * when they change.
     */
    public static void save() {
	set(VERSION, Version.curr().ordinal());
    }
}
