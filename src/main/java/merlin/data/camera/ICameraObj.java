package merlin.data.camera;

import merlin.geom.IMerlinGeomSrc;

/** An object of the camera list shown in the model view. */
public interface ICameraObj extends IMerlinGeomSrc {
}
