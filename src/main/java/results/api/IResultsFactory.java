/*
 * Creates the results API object, and views of a given type for a mediator.
 */
package results.api;

import thunderheadeng.gui.Mediator;

public interface IResultsFactory {

    IApi newApi();
    
    IView newView(ViewType view, Mediator mediator);

}
