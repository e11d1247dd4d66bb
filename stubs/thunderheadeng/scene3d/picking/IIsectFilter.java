/* Stand-in for the maker's library interface thunderheadeng.scene3d.picking.IIsectFilter (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.picking;

/** Chooses which pick hits the cursor may snap to. */
public interface IIsectFilter {
    boolean accept(IsectInfo isect);
}
