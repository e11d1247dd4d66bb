/* Stand-in for the maker's library interface thunderheadeng.scene3d.nativebuffered.IRenderable (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

/** An object a {@link ModelScene} draws itself (lines and points), not picked. */
public interface IRenderable {
}
