/* Stand-in for the maker's library interface thunderheadeng.scene3d.geom.IAdvancedMaterial (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.geom;

/** A material whose attributes can be replaced. */
public interface IAdvancedMaterial extends IMaterial {
    void setAttributes(IMatAttrs attrs);
}
