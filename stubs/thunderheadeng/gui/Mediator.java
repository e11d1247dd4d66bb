/* Stand-in for the maker's library class thunderheadeng.gui.Mediator (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

/** Connects the views of a document with each other and with the program (here the results viewer's session). */
public class Mediator {
}
