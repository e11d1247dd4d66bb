/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Set;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Base display settings of a view: the tolerances for tessellating curves and faces, and the materials in use (no rendering in this stand-in). */
public class DefNativeDisplayProps implements IDisplayProps {
    private double d_curveError = 1e-3, d_faceError = 1e-3;
    private final Set<IMaterial> d_materials = new LinkedIdentityHashSet<>();

    public void setCurveError(double err) {
        d_curveError = err;
    }

    public void setFaceError(double err) {
        d_faceError = err;
    }

    public void registerMat(IMaterial mat) {
        d_materials.add(mat);
    }

    public void removeMat(IMaterial mat) {
        d_materials.remove(mat);
    }

    /** A material's textures changed; there is no renderer here to reload them, so it just stays registered. */
    public void updateMat(IMaterial mat) {
        d_materials.add(mat);
    }
}
