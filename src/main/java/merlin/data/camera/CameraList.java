/*
 * The model's group of saved views, named by the localized "Views" string; it adds nothing else to
 * Composite.
 */
package merlin.data.camera;

import merlin.Intl;
import merlin.data.Composite;

/** The model's saved views (cameras). */
public class CameraList extends Composite<ICameraObj> {
	private static final long serialVersionUID = 1L;

	public CameraList() {
		super(Intl.intl("Views"));
	}
}
