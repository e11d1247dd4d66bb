/*
 * The results view type; it adds nothing to the animation view interface.
 */
package results.api;

import thunderheadeng.gui.animate.IAnimView;

public interface IView extends IAnimView {



}
