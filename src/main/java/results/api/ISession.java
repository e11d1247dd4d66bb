/*
 * An animation session for results that also exposes its current selection.
 */
package results.api;

import thunderheadeng.animate.IAnimSession;

public interface ISession extends IAnimSession {
    
    ISelection getSelection();

}
