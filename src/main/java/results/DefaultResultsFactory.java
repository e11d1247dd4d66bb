/*
 * Creates the native-buffered implementations of the results API: an Api object, and a view of the
 * requested type bound to a session mediator.
 */
package results;

import results.api.IApi;
import results.api.IResultsFactory;
import results.api.ISession;
import results.api.IView;
import results.api.ViewType;
import results.nativebuffered.Api;
import results.nativebuffered.mv.ModelView;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Mediator;

public class DefaultResultsFactory implements IResultsFactory {

    @Override
    public IApi newApi() { return new Api(); }
    
    private Session nsession(ISession session) { return (Session) session; }
    
    @Override
    public IView newView(ViewType view, Mediator mediator) {
        // The mediator must be a SessionMediator; any other type makes this cast throw
        // ClassCastException.
        SessionMediator smediator = (SessionMediator) mediator;
        switch (view) {
        case MODELVIEW: return new ModelView(smediator);
        }
        // Reached only for a view type with no case above; with assertions disabled, null is
        // returned.
        assert false;
        return null;
    }
    
}
