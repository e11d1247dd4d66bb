/*
 * Holds the simulation parameters as public fields, which are found by name through reflection.
 * The constructor derives the default output paths from the input file name. set converts a text
 * value to the field's type, and get returns it boxed. readObject moves the result paths when a
 * snapshot is loaded and restores the transient console streams, which deserialization leaves
 * null.
 */
package inferno.sim;

import inferno.io.InfernoOIS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Simulation parameters, read from the [param] section of the input file by field name.
 */
public class Param implements Serializable {

    static final long serialVersionUID = 1L;

    public boolean show_vis = false;

    public double dt_init = 0.025;
    /** Maximum simulated time; 0 means no limit. */
    public double max_time = 0.0;
    public double dt_csv_data = 1.0;
    public double dt_vis = 0.25;
    public double dt_wall_meta = 1.0;
    public double dt_snapshot = 0.0;
    public boolean realtime = false;

    public boolean reactive_steering = true;
    public boolean inertia = true;
    public boolean handle_collisions = true;
    public boolean vel_from_density = false;
    public double density_max = 0.28;

    public boolean path_cleanup = true;
    public double specific_flowrate_max = Double.POSITIVE_INFINITY;
    public double attr_default_idle_time = 10.0;
    public double occtarget_conflict_resolve_time = 5.0;
    public boolean door_flow_from_density = false;
    public double door_flow_density_min = 0.54;
    public double door_flow_density_max = 3.8;
    public double boundary_layer = 0.15;
    public double low_speed_threshold = 0.1;
    public double max_trim_error = 0.1;
    public double min_flowrate_factor = 0.1;
    public boolean occ_csv_file_as_one = false;
    public boolean write_occ_params_file = false;
    public boolean measurement_region_seekspeed = false;
    public boolean force_separation = false;
    public boolean social_distance_csv_output = false;
    public double social_distance_value = 1.8288;
    public double elevator_call_distance = 2.0;

    public String out_occ_time_history;
    public String out_geom_time_history;
    public String out_room_usage;
    public String out_door_usage;
    public String out_summary;
    public String out_summary_json;
    public String out_attractor_info;
    public String out_performance;
    public String out_snapshot_base;
    public String out_results;
    public String imported_geom;
    public String views;

    public boolean smvDataEnable = false;
    public String smvDataFilePath;
    public long smvDataLastModified;
    public double smvHypoxiaLimit = 0.0;

    /**
     * Transient, so they are not serialized; readObject resets them, and getField excludes them
     * from name lookup.
     */
    public transient PrintStream out = System.out;
    public transient PrintStream err = System.err;
    public transient InputStream in = System.in;

    public Param(String rootFn, String dir) {
        String root = rootFn;
        // Removes a ".txt" suffix and then a ".pth" suffix, in any letter case: "Run.TXT" becomes
        // "Run", and "a.pth.txt" becomes "a".
        for (String ext : new String[] { ".txt", ".pth" }) {
            if (root.toLowerCase().endsWith(ext)) {
                root = root.substring(0, root.length() - ext.length());
            }
        }
        // a full path (the test runner passes the input's) names the outputs beside the input
        String base = new File(root).isAbsolute() ? root : new File(dir, root).getPath();
        // With a base of "dir/run", the outputs are dir/run.csv, dir/run_geom.csv and so on.
        out_occ_time_history = base + ".csv";
        out_geom_time_history = base + "_geom.csv";
        out_room_usage = base + "_rooms.csv";
        out_door_usage = base + "_doors.csv";
        out_summary = base + "_summary.txt";
        out_summary_json = base + "_summary.json";
        out_attractor_info = base + "_attractors.csv";
        out_performance = base + "_performance.txt";
        out_snapshot_base = base;
        out_results = base + ".pfr";
        imported_geom = base + "_geom.bin";
        views = base + "_views.json";
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the ten result paths are passed through adjustOutputPath; imported_geom and views
        // keep their stored values.
        in.defaultReadObject();
        // outputs of a run resumed from a snapshot go next to the snapshot file, as its streams do
        out_occ_time_history = InfernoOIS.adjustOutputPath(in, out_occ_time_history);
        out_geom_time_history = InfernoOIS.adjustOutputPath(in, out_geom_time_history);
        out_room_usage = InfernoOIS.adjustOutputPath(in, out_room_usage);
        out_door_usage = InfernoOIS.adjustOutputPath(in, out_door_usage);
        out_summary = InfernoOIS.adjustOutputPath(in, out_summary);
        out_summary_json = InfernoOIS.adjustOutputPath(in, out_summary_json);
        out_attractor_info = InfernoOIS.adjustOutputPath(in, out_attractor_info);
        out_performance = InfernoOIS.adjustOutputPath(in, out_performance);
        out_snapshot_base = InfernoOIS.adjustOutputPath(in, out_snapshot_base);
        out_results = InfernoOIS.adjustOutputPath(in, out_results);
        // Transient fields come back null after deserialization, so they are set to the process
        // streams again.
        this.out = System.out;
        this.err = System.err;
        this.in = System.in;
    }

    /**
     * Sets the named parameter from its text form; file names are taken relative to absDir.
     */
    public void set(String name, String value, String absDir) {
        Field f;
        try {
            // An unknown, static or transient name is reported on err and skipped, and does not
            // fail.
            f = getField(name);
        } catch (IllegalArgumentException e) {
            err.println("Ignoring unknown parameter: " + name);
            return;
        }
        // The field's type picks the conversion. String fields named out_*, imported_geom or views
        // keep only the part after the last / or \, under absDir, so "a/b\c.csv" becomes
        // absDir/c.csv.
        Class<?> type = f.getType();
        Object val;
        if (type == boolean.class) {
            // Only "1" or "true" (in any case) give true; any other text gives false.
            val = value.equals("1") || value.equalsIgnoreCase("true");
        } else if (type == double.class) {
            // Numeric text that does not parse throws NumberFormatException to the caller.
            val = Double.parseDouble(value);
        } else if (type == long.class) {
            val = Long.parseLong(value);
        } else if (type == int.class) {
            val = Integer.parseInt(value);
        } else if (name.startsWith("out_") || name.equals("imported_geom") || name.equals("views")) {
            // only the file name counts: outputs go next to the input file
            val = new File(absDir, value.substring(Math.max(value.lastIndexOf('\\'), value.lastIndexOf('/')) + 1)).getPath();
        } else {
            val = value;
        }
        try {
            f.set(this, val);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(name, e);
        }
        // A .txt summary name moves the JSON summary with it: "res.txt" makes out_summary_json
        // "res.json" in the same directory.
        if (name.equals("out_summary") && value.endsWith(".txt")) {
            out_summary_json = ((String) val).substring(0, ((String) val).length() - 4) + ".json";
        }
    }

    /**
     * Returns the value of the named parameter (boxed).
     */
    public Object get(String name) {
        try {
            // Primitive fields are returned boxed; an unknown name throws IllegalArgumentException
            // from getField.
            return getField(name).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field getField(String name) {
        try {
            Field f = Param.class.getField(name);
            // Static fields such as serialVersionUID and the transient streams count as unknown,
            // so they cannot be read or set by name.
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
                throw new IllegalArgumentException("unknown parameter: " + name);
            }
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("unknown parameter: " + name, e);
        }
    }
}
