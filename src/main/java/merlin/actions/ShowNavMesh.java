package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** View option: shows the navigation mesh the simulator will use, drawn over the model in the 3D view. */
public class ShowNavMesh extends AMerlinBoolAction {
	private static final long serialVersionUID = 1L;

	public ShowNavMesh() {
		super(false, Intl.intl("Show Navigation Mesh"), false);
	}

	@Override
	protected void work(MerlinData md, boolean value) {
		MerlinApp.getApp().getModelView().getNavMeshDispMgr().setVisible(value);
	}
}
