/* Stand-in for the maker's library class thunderheadeng.util.TaskProgress (not available): only the members this project calls, written from their callers. */
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/** Progress of a long task, shared with a progress monitor that may cancel it. */
public class TaskProgress {
    private volatile int d_total, d_progress;
    private volatile boolean d_cancelled;

    public void reset(int total) {
        d_total = total;
        d_progress = 0;
    }

    public void setProgress(int progress) {
        d_progress = progress;
    }

    public int getProgress() {
        return d_progress;
    }

    public int getTotal() {
        return d_total;
    }

    public void cancel() {
        d_cancelled = true;
    }

    public boolean isCancelled() {
        return d_cancelled;
    }

    /** Throws CancellationException when the task was cancelled. */
    public void check() {
        if (d_cancelled)
            throw new CancellationException();
    }
}
