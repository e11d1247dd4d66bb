/*
 * Results API: create a root session, bind it to a mediator with callbacks, attach FDS or
 * Pathfinder results, and run commands.
 */
package results.api;

import java.io.IOException;
import java.util.List;

import thunderheadeng.gui.Mediator;

public interface IApi {

    ISession newRootSession(String rootName);
    
    Mediator newMediator(ISession session, ICallbacks callbacks);
    
    public enum ResultsType { FDS, PATHFINDER }
    
    void attachResults(ISession session, ResultsType resultsType, String chid, List<String> options) throws IOException;

    void executeCommand(ISession session, String command);
    
}
