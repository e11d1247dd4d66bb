/* Stand-in for the maker's library class thunderheadeng.gui.guiProgressMonitor (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import thunderheadeng.util.TaskProgress;

/** Shows the progress of a task in a popup (after a delay) and cancels the task when the user presses Cancel. */
public class guiProgressMonitor {
    private final Component d_parent;
    private final String d_title;
    private final boolean d_cancellable;
    private final TaskProgress d_progress;
    private String d_cancelText;
    private int d_popupDelay = 500;
    private ProgressMonitor d_monitor;
    private Timer d_timer;

    public guiProgressMonitor(Component parent, String title, boolean cancellable, TaskProgress progress) {
        d_parent = parent;
        d_title = title;
        d_cancellable = cancellable;
        d_progress = progress;
    }

    public void setCancelText(String text) {
        d_cancelText = text;
    }

    /** Milliseconds before the popup shows. */
    public void setPopupDelay(int millis) {
        d_popupDelay = millis;
    }

    /** Starts watching the task; the monitor closes when the task completes, is cancelled or end() is called. */
    public void begin() {
        SwingUtilities.invokeLater(() -> {
            if (d_cancelText != null)
                UIManager.put("OptionPane.cancelButtonText", d_cancelText);
            d_monitor = new ProgressMonitor(d_parent, d_title, null, 0, 100);
            d_monitor.setMillisToDecideToPopup(d_popupDelay);
            d_monitor.setMillisToPopup(d_popupDelay);
            d_timer = new Timer(100, e -> poll());
            d_timer.start();
        });
    }

    private void poll() {
        int total = d_progress.getTotal();
        if (d_cancellable && d_monitor.isCanceled())
            d_progress.cancel();
        if (d_progress.isCancelled() || (total > 0 && d_progress.getProgress() >= total)) {
            close();
            return;
        }
        d_monitor.setProgress(total > 0 ? Math.min(99, 100 * d_progress.getProgress() / total) : 0);
    }

    private void close() {
        if (d_timer != null) {
            d_timer.stop();
            d_monitor.close();
            UIManager.put("OptionPane.cancelButtonText", null);
        }
    }

    /** The task is over: closes the popup. */
    public void end() {
        SwingUtilities.invokeLater(this::close);
    }
}
