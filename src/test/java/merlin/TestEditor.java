package merlin;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.actions.Open;

import thunderheadeng.scene3d.nativebuffered.View;

/**
 * The editor as its main starts it, for the tests that need a display (they are skipped without one): one window for
 * the whole test run, driven through its menus on the Swing thread.
 */
public final class TestEditor {
    private static Merlin s_app;

    private TestEditor() {
    }

    /** The running editor, started on first use. */
    public static synchronized Merlin app() throws Exception {
        // Skips each test, rather than failing it, on a machine without a display. It is checked
        // before the editor starts, so no window is attempted.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display");
        // The editor is started once per test run. Later calls, from any thread, get the same one
        // because the method is synchronized.
        if (s_app == null) {
            Merlin.main(new String[0]);
            // This relies on main having registered the application before it returns.
            s_app = (Merlin) MerlinApp.getApp();
        }
        return s_app;
    }

    /** The editor with the model file opened (as File > Open does). */
    public static Merlin open(String fn) throws Exception {
        Merlin app = app();
        ui(() -> Open.open(app, app.getData(), new File(fn).getAbsolutePath()));
        return app;
    }

    /** Makes obj the model's selection (as a choice in the tree does), on the Swing thread. */
    public static void select(Object obj) throws Exception {
        ui(() -> {
            // select, menu, tool and the mouse helpers use s_app directly, so app() or open() must
            // have run first.
            s_app.getData().selection.selectAll(List.of(obj));
            return null;
        });
    }

    /** Runs the task on the Swing thread and returns its result. */
    public static <T> T ui(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait throws an Error when called on the Swing thread itself, so ui must be
        // called from the test's own thread. The task's exceptions are carried back and rethrown
        // below. An Error, such as a failed assertion, arrives wrapped by invokeAndWait instead.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /** Clicks the menu item (by its text) of the menu bar's menu. */
    public static void menu(String menu, String item) throws Exception {
        ui(() -> {
            for (int m = 0; m < s_app.getMainFrame().getJMenuBar().getMenuCount(); m++) {
                JMenu jm = s_app.getMainFrame().getJMenuBar().getMenu(m);
                // Items are looked at only in the menu whose text matches. Separators give null
                // items, hence the null check.
                for (int i = 0; jm.getText().equals(menu) && i < jm.getItemCount(); i++) {
                    JMenuItem mi = jm.getItem(i);
                    if (mi != null && mi.getText().equals(item)) {
                        mi.doClick(0);
                        return null;
                    }
                }
            }
            // Reached when no menu has the item, so the test fails naming the path it asked for.
            throw new IllegalArgumentException(menu + " > " + item);
        });
    }

    /** Presses the tool bar button (by its name, see merlin.builders.ToolNames). */
    public static void tool(String name) throws Exception {
        ui(() -> {
            s_app.getTools().getButton(name).doClick(0);
            return null;
        });
    }

    /** The mouse event of the given type on the 3D view, at the screen point of the world point. */
    private static MouseEvent mouse(int id, Point3d world, int button) {
        View v = s_app.getModelView().getView();
        Point3d sc = v.worldToScreen(world);
        // Any button other than BUTTON1 is sent with the right-button mask.
        int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
        // Moves and releases carry no button mask, since no button is held at those moments. The
        // screen point is rounded to the nearest pixel.
        return new MouseEvent(v, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_RELEASED ? 0 : mask,
                (int) Math.round(sc.x), (int) Math.round(sc.y), 1, false, button);
    }

    /** Moves the mouse over the world point, presses and releases the button there (as a user clicks in the view). */
    public static void click(Point3d world, int button) throws Exception {
        drag(world, world, button);
    }

    /** Presses the button over from, drags to to and releases it there. */
    public static void drag(Point3d from, Point3d to, int button) throws Exception {
        ui(() -> {
            View v = s_app.getModelView().getView();
            // The move comes first, as a real pointer arrives over the point before it presses
            // there.
            v.dispatchEvent(mouse(MouseEvent.MOUSE_MOVED, from, MouseEvent.NOBUTTON));
            v.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, from, button));
            // A click, where from equals to, sends no drag event.
            if (!from.equals(to))
                v.dispatchEvent(mouse(MouseEvent.MOUSE_DRAGGED, to, button));
            v.dispatchEvent(mouse(MouseEvent.MOUSE_RELEASED, to, button));
            return null;
        });
    }

    /** What to do in the next dialog: fill it in (on the Swing thread), then press the button (by its text). */
    public record Answer(String button, Consumer<JDialog> fill) {
    }

    public static Answer press(String button) {
        return new Answer(button, d -> {
        });
    }

    /** Types the text into the dialog's first editable text field, then presses the button. */
    public static Answer type(String text, String button) {
        // Throws on the Swing thread if the dialog has no editable text field.
        return new Answer(button, d -> all(d, JTextField.class).stream().filter(JTextField::isEditable).findFirst().orElseThrow().setText(text));
    }

    /** The components of the type in c, in order. */
    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component comp : c.getComponents()) {
            // A component of the type is collected but not searched into.
            if (type.isInstance(comp))
                out.add(type.cast(comp));
            else if (comp instanceof Container)
                out.addAll(all((Container) comp, type));
        }
        return out;
    }

    /** Answers the dialogs that show next, in order, from another thread (each: the newest dialog with the button). */
    public static void answerDialogs(Answer... answers) {
        // Call this before the action that opens the dialog: a modal dialog shown inside ui()
        // blocks the caller until it is closed.
        Thread t = new Thread(() -> {
            try {
                for (Answer a : answers) {
                    AbstractButton b = null;
                    // Polls every 50 ms, up to 200 times (about 10 s) per dialog. A dialog that
                    // never shows is skipped, and the next answer is waited for.
                    for (int n = 0; b == null && n < 200; n++) {
                        Thread.sleep(50);
                        Window[] ws = Window.getWindows();
                        // Windows are searched from the end of the list, so the last listed
                        // showing dialog with the button is the one answered.
                        for (int i = ws.length - 1; b == null && i >= 0; i--)
                            if (ws[i] instanceof JDialog && ws[i].isShowing() && (b = find(ws[i], a.button())) != null) {
                                JDialog d = (JDialog) ws[i];
                                // The fill is done, and waited for, before the button is clicked.
                                SwingUtilities.invokeAndWait(() -> a.fill().accept(d));
                            }
                    }
                    if (b != null)
                        SwingUtilities.invokeLater(b::doClick);
                }
            } catch (Exception e) {
                // A failure is only printed: the dialog stays open and the rest of the answers are
                // dropped.
                e.printStackTrace();
            }
        });
        // A daemon thread, so one still waiting for a dialog does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
    }

    public static void answerNextDialog(String button) {
        answerDialogs(press(button));
    }

    /** The button (by its text) in c. */
    public static AbstractButton find(Container c, String text) {
        for (Component comp : c.getComponents()) {
            // Only JButtons match, and the first in depth-first order is returned.
            if (comp instanceof JButton && text.equals(((JButton) comp).getText()))
                return (JButton) comp;
            if (comp instanceof Container) {
                AbstractButton b = find((Container) comp, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
