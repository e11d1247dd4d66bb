package merlin.mv.gui;

import java.util.Collection;
import java.util.Objects;

import merlin.data.ICompElement;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.gui.ProfilesPanel;
import merlin.mv.gui.propConnections.APropConnection;

/** Property connections of the occupant editor. */
public class OccEditorPanel {
	/** Connects a shape editor to the shape of the bound occupants (their own profiles). */
	public static class ShapePropConn extends APropConnection<ProfilesPanel.ShapeEditor> {
		public ShapePropConn(ProfilesPanel.ShapeEditor control) {
			super(OccProfile.PROP_SHAPE, control);
			control.addConnection(this);
		}

		/** The user edited the shape: give it to the bound occupants. */
		public void editModel(OccShape shape) {
			if (!isDataEmpty())
				setProp(getProp(), getObjs(), getControl());
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> data, ProfilesPanel.ShapeEditor control) {
			OccShape shape = control.getValue();
			for (ICompElement obj : data)
				if (obj instanceof EgressAgent && shape != null)
					((EgressAgent) obj).getProfile().setProperty(OccProfile.PROP_SHAPE, shape);
		}

		/** Shows the occupants' common shape (null, shown as mixed, if they differ). */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> data, ProfilesPanel.ShapeEditor control) {
			OccShape common = null;
			boolean first = true;
			for (ICompElement obj : data) {
				if (!(obj instanceof EgressAgent))
					continue;
				OccShape s = ((EgressAgent) obj).getProfile().getProperty(OccProfile.PROP_SHAPE);
				if (first)
					common = s;
				else if (!Objects.equals(common, s))
					common = null;
				first = false;
			}
			control.setValue(common);
		}
	}
}
