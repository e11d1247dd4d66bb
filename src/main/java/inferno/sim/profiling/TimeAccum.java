package inferno.sim.profiling;

import java.util.HashMap;
import java.util.Map;

/**
 * Accumulates wall-clock time spent in named sections; begin/end pairs may run on several threads at once.
 */
public class TimeAccum {

    private final Map<String, Long> d_totals = new HashMap<>();

    private final ThreadLocal<Map<String, Long>> d_starts = ThreadLocal.withInitial(HashMap::new);

    public void begin(String name) {
        d_starts.get().put(name, System.nanoTime());
    }

    public void end(String name) {
        Long start = d_starts.get().remove(name);
        if (start != null) {
            long elapsed = System.nanoTime() - start;
            synchronized (d_totals) {
                d_totals.merge(name, elapsed, Long::sum);
            }
        }
    }

    /** Total time spent in the section, in seconds. */
    public double getTime(String name) {
        synchronized (d_totals) {
            return d_totals.getOrDefault(name, 0L) * 1.0e-9;
        }
    }
}
