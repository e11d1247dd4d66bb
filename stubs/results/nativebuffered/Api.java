/* Stand-in for the maker's results viewer class results.nativebuffered.Api (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.ISession;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;
import thunderheadeng.gui.Mediator;

/** The results viewer's entry point: sessions, mediators and attaching result files work; nothing is drawn. */
public class Api implements IApi {
    @Override
    public ISession newRootSession(String rootName) {
        return new Session(rootName);
    }

    @Override
    public Mediator newMediator(ISession session, ICallbacks callbacks) {
        return new SessionMediator((Session) session, callbacks);
    }

    /**
     * Attaches the result files of the case chid in the session's folder (for Pathfinder what the simulator writes for
     * that root name: the .pfrv vis file and the _summary.txt; for FDS the .smv file); none is an IOException.
     */
    @Override
    public void attachResults(ISession session, ResultsType resultsType, String chid, List<String> options) throws IOException {
        Session s = (Session) session;
        String[] suffixes = resultsType == ResultsType.PATHFINDER ? new String[] { ".pfrv", "_summary.txt" } : new String[] { ".smv" };
        List<File> found = new ArrayList<>();
        for (String suffix : suffixes) {
            File f = new File(s.getRootDir(), chid + suffix);
            if (f.isFile())
                found.add(f);
        }
        if (found.isEmpty())
            throw new IOException("no " + resultsType + " results " + chid + " in " + s.getRootDir());
        s.getAttached().addAll(found);
    }

    /** A blank viewer has nothing to do for a command. */
    @Override
    public void executeCommand(ISession session, String command) {
    }
}
