/* Stand-in for the maker's results viewer class results.nativebuffered.session.SessionMediator (the native results viewer is not available): only the members this project calls, written from their callers. */
package results.nativebuffered.session;

import results.api.ICallbacks;
import thunderheadeng.gui.Mediator;

/** Connects a session's views with the program's callbacks. */
public class SessionMediator extends Mediator {
    public final Session session;
    public final ICallbacks callbacks;

    public SessionMediator(Session session, ICallbacks callbacks) {
        this.session = session;
        this.callbacks = callbacks;
    }
}
