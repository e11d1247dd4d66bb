/* Stand-in for the maker's results viewer class results.nativebuffered.Api (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered;

import java.io.IOException;
import java.util.List;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.ISession;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;
import thunderheadeng.gui.Mediator;

/** The results viewer's entry point: sessions and mediators work; results cannot be loaded without the native viewer. */
public class Api implements IApi {
    @Override
    public ISession newRootSession(String rootName) {
        return new Session(rootName);
    }

    @Override
    public Mediator newMediator(ISession session, ICallbacks callbacks) {
        return new SessionMediator((Session) session, callbacks);
    }

    @Override
    public void attachResults(ISession session, ResultsType resultsType, String chid, List<String> options) throws IOException {
        throw new IOException("The native results viewer is not available: cannot load " + resultsType + " results " + chid);
    }

    @Override
    public void executeCommand(ISession session, String command) {
        throw new UnsupportedOperationException("The native results viewer is not available: " + command);
    }
}
