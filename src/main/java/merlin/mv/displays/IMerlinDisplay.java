package merlin.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/** The display of one model object: its scene objects, rebuilt from the object by update(). */
public interface IMerlinDisplay {
	IDisplayable[] getDisplayObjs();

	void update();
}
