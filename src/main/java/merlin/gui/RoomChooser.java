package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

/** Chooses a set of rooms of the model. */
public class RoomChooser extends SetChooser<IEgressOccupiable> {
	private static final long serialVersionUID = 1L;

	public RoomChooser(MerlinData md) {
		super(md, Intl.intl("Rooms"), Intl.intl("none"), 0, md.floors, IEgressOccupiable.class, null);
	}
}
