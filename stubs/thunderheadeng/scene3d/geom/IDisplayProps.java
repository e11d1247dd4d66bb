/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IDisplayProps (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** Global display settings a view passes to the objects it asks for display geometry. */
public interface IDisplayProps {
}
