/* Stand-in for the maker's library class thunderheadeng.scene3d.nativebuffered.ModelScene (not available): only the members this project calls, written from their callers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashSet;

/** A group of objects a view shows; the view picks through its displayable objects. */
public class ModelScene {
    private final LinkedIdentityHashSet<IDisplayable> d_objects = new LinkedIdentityHashSet<>();
    private final LinkedIdentityHashSet<IRenderable> d_renderables = new LinkedIdentityHashSet<>();
    private AABox d_clipBox;

    /** Shows (and picks) only what lies in the box; null shows everything. */
    public void setClipBox(AABox box) {
        d_clipBox = box;
    }

    public void addObjects(IDisplayable[] objs) {
        d_objects.addAll(Arrays.asList(objs));
    }

    public void removeObjects(IDisplayable[] objs) {
        d_objects.removeAll(Arrays.asList(objs));
    }

    public void addRenderableObjects(IRenderable[] objs) {
        d_renderables.addAll(Arrays.asList(objs));
    }

    /** The hits of a ray (begin, unit direction) on the scene's objects. */
    public List<IsectInfo> pick(Point3d begin, Vector3d dir) {
        List<IsectInfo> hits = new ArrayList<>();
        for (IDisplayable d : d_objects)
            hits.addAll(d.pick(begin, dir));
        if (d_clipBox != null)
            hits.removeIf(h -> !d_clipBox.contains(h.isectPoint));
        return hits;
    }
}
