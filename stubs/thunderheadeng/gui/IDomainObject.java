/* Stand-in for the maker's library interface thunderheadeng.gui.IDomainObject (not available): only the members this project calls, written from their callers. */
package thunderheadeng.gui;

/** An object of an application's document (domain) D, e.g. a model object of the editor. */
public interface IDomainObject<D> {
    /** The document the object belongs to, null when it is outside one. */
    D getDomain();
}
