package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

/**
 * The simulation-side state of a camera of the model.
 */
public class CameraAgent implements Serializable {
    static final long serialVersionUID = 1L;

    public final Camera camera;

    public CameraAgent(Camera camera) {
        this.camera = camera;
    }
}
