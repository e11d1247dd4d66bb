/*
 * Reads a Smokeview file line by line and, for each PL3D entry, records its PLOT3D data file under
 * the entry's time along with the five quantities listed after it. Data files resolve against the
 * .smv file's directory and are grouped per time in read order, so files of several meshes at one
 * time share one list. Quantities are keyed by long label in first-seen order, so repeats from
 * later entries keep the first Quantity.
 */
package inferno.io.fdsout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds the PLOT3D output of an FDS simulation from its Smokeview (.smv) file: the data files by time and the
 * quantities they hold.
 */
public class DataFinderSmvPlot3d extends DataFinder {
    static final long serialVersionUID = 1L;

    private final File d_smvFile;

    private final Quantity[] d_quantities;

    /** PLOT3D files of each time, in mesh order. */
    private final TreeMap<Double, List<File>> d_files = new TreeMap<>();

    public DataFinderSmvPlot3d(File smvFile) throws IOException {
        d_smvFile = smvFile;
        Map<String, Quantity> quantities = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new FileReader(smvFile))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Trimming first keeps toks[0] a real token; a blank line yields a single empty
                // token, which is skipped.
                String[] toks = line.trim().split("\\s+");
                if (!toks[0].equals("PL3D")) {
                    continue;
                }
                // An entry without a time is filed under 0.0.
                double t = toks.length > 1 ? Double.parseDouble(toks[1]) : 0.0;
                File dataFile = new File(smvFile.getParentFile(), in.readLine().trim());
                d_files.computeIfAbsent(t, k -> new ArrayList<>()).add(dataFile);
                // five quantities follow, three lines each: long label, short label, unit
                for (int i = 0; i < 5; i++) {
                    String longLabel = in.readLine().trim();
                    // The short label is read only to skip it.
                    in.readLine();
                    String unit = in.readLine().trim();
                    // The index is the quantity's position, 0 to 4, within its entry.
                    quantities.putIfAbsent(longLabel, new Quantity(longLabel, toFriendly(longLabel), unit, i));
                }
            }
        }
        d_quantities = quantities.values().toArray(new Quantity[0]);
    }

    private static String toFriendly(String label) {
        // For example "SOOT_DENSITY" becomes "Soot density".
        String s = label.toLowerCase().replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public Quantity[] getQuantities() {
        // A copy, so callers cannot change the stored array.
        return d_quantities.clone();
    }

    @Override
    public String toString() {
        // Counts distinct times, not data files.
        return d_smvFile.getPath() + " (" + d_files.size() + " times)";
    }
}
