/*
 * Opens a viewer session on a simulated case, attaches its Pathfinder results and edits the
 * session's occupant selection, printing the outcome. The session comes first, because the
 * mediator is built from it. The mediator is built next, because the model view needs it. The
 * anonymous callbacks answer the mediator's requests for file choosers, the case folder and root
 * name, preferences and units. A window is shown only when a display exists. Results are attached
 * after the window is set up.
 */
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import results.DefaultResultsFactory;
import results.api.FileType;
import results.api.IApi;
import results.api.ICallbacks;
import results.api.IResultsFactory;
import results.api.ISelection;
import results.api.ISession;
import results.api.IView;
import results.api.UnitType;
import results.api.ViewType;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

/**
 * The results viewer API in short: a session on a simulated case, a model view of it, its results attached and a
 * selection of its occupants.
 *
 * java -cp "target/classes:target/lib/*" examples/ResultsExample.java <folder> <root>
 */
public class ResultsExample {
    public static void main(String[] args) throws Exception {
        // Expects the case folder and the root name as arguments. Fewer than two arguments throws
        // before any session opens.
        File folder = new File(args[0]);
        String root = args[1];
        IResultsFactory factory = new DefaultResultsFactory();
        IApi api = factory.newApi();
        ISession session = api.newRootSession(new File(folder, root).getPath());
        Mediator mediator = api.newMediator(session, new ICallbacks() {
            @Override
            public guiFileChooser getChooser(FileType fileType, Optional<String> defaultFileName, FileFilter... filters) {
                // Every chooser starts in the case folder and offers each filter passed in. The
                // file type and default name are not used.
                guiFileChooser fc = new guiFileChooser(folder.getPath());
                for (FileFilter f : filters)
                    fc.addChoosableFileFilter(f);
                return fc;
            }

            @Override
            public File getRootDir() {
                return folder;
            }

            @Override
            public String getRootName() {
                return root;
            }

            @Override
            public TeciProps getPreferences() {
                return new TeciProps();
            }

            @Override
            public IUnitSrc getUnit(UnitType unitType) {
                return null; // the viewer's own units
            }
        });
        JFrame frame = null;
        // Headless, no view or window is built and frame stays null, but the results are still
        // attached and selected.
        if (!GraphicsEnvironment.isHeadless()) {
            IView view = factory.newView(ViewType.MODELVIEW, mediator);
            frame = new JFrame(root);
            // The cast assumes the view object is a Swing Component.
            frame.getContentPane().add((Component) view);
            frame.setSize(640, 480);
            frame.setVisible(true);
        }
        try {
            // An IOException here skips the selection steps and is printed instead of ending the
            // program.
            api.attachResults(session, IApi.ResultsType.PATHFINDER, root, List.of());
            System.out.println("attached: Pathfinder results " + root + " in " + folder);
            ISelection selection = session.getSelection();
            selection.set("Occupant 01", "Occupant 02", "Occupant 03");
            selection.deselect("Occupant 02");
            System.out.println("selected: " + selection.getSelection());
        } catch (IOException e) {
            System.out.println("not attached: " + e.getMessage());
        }
        // Disposing the only window lets AWT release its resources so the program can finish.
        if (frame != null)
            frame.dispose();
    }
}
