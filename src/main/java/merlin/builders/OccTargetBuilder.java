/*
 * Holds the settings of a new occupant target as properties. setLocation stores the room, normal
 * and location. isValid needs a room. create names a new OccTarget, copies every declared public
 * static OccTarget property that was set here, applies the location, and adds the target in one
 * undoable write before sending COMPLETED.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SimpleOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.IPropertySet;

/** Holds the properties of a new occupant target (OccTarget's props) and its room; create() adds it to the model. */
public class OccTargetBuilder extends ARoomLocBuilder {
	public static final Object COMPLETED = "OccTargetBuilder.COMPLETED";
	public static final IPropertySet.Prop<IEgressOccupiable> ROOM = new IPropertySet.Prop<>("OccTargetBuilder.ROOM", null);

	private final MerlinData d_data;

	public OccTargetBuilder(MerlinData md) {
		d_data = md;
	}

	@Override
	public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
		// The three property changes go out as one batch.
		pause();
		set(ROOM, room);
		set(OccTarget.ROOM_NORMAL, normal);
		set(OccTarget.LOCATION, loc);
		resume();
	}

	public boolean isValid() {
		return get(ROOM) != null;
	}

	public void create(Component c) {
		if (!isValid())
			return;
		// Existing targets are counted. Two existing ones give "Occupant Target 03".
		final OccTarget a = new OccTarget(String.format("%s %02d", Intl.intl("Occupant Target"), d_data.occTargets.flatten(OccTarget.class).size() + 1));
		for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(OccTarget.class))
			copy(a, prop);
		// This runs after the copy, so setLocation gets the last word on room, normal and
		// location.
		a.setLocation(get(ROOM), get(OccTarget.ROOM_NORMAL), get(OccTarget.LOCATION));
		UIHook.run(c, "OccTargetBuilder.create", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(Intl.intl("Add Occupant Target"));
			try {
				AddObject.add(md, md.occTargets, Collections.singleton(a));
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
		// The builder's properties are kept, so the next target starts with the same settings.
		firePropChanged(COMPLETED);
	}

	/**
	 * Properties never set here are skipped, so the target keeps its own values for them.
	 */
	private <T> void copy(OccTarget a, IPropertySet.Prop<T> prop) {
		if (isDefined(prop))
			a.set(prop, get(prop));
	}
}
