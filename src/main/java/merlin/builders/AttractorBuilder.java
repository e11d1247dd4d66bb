/*
 * Collects the settings of a new attractor and adds it to the model. setLocation stores the room,
 * normal and point as properties. create names the attractor after the current count, copies onto
 * it each Attractor property that is set on the builder, sets its location, and adds it in one
 * undoable write before firing COMPLETED.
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
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.IPropertySet;

/** Holds the properties of a new attractor (Attractor's props) and its room; create() adds it to the model. */
public class AttractorBuilder extends ARoomLocBuilder {
	public static final Object COMPLETED = "AttractorBuilder.COMPLETED";
	public static final IPropertySet.Prop<IEgressOccupiable> ROOM = new IPropertySet.Prop<>("AttractorBuilder.ROOM", null);

	private final MerlinData d_data;

	public AttractorBuilder(MerlinData md) {
		d_data = md;
	}

	@Override
	public void setLocation(IEgressOccupiable room, Vector3d normal, Point3d loc) {
		// The three sets run between pause and resume.
		pause();
		set(ROOM, room);
		set(Attractor.ROOM_NORMAL, normal);
		set(Attractor.LOCATION, loc);
		resume();
	}

	public boolean isValid() {
		// A room is required only when the current settings need a location.
		return !Attractor.requiresLocation(this) || get(ROOM) != null;
	}

	public void create(Component c) {
		if (!isValid())
			return;
		// With 3 attractors already in the model, the new one is named "Attractor 04".
		final Attractor a = new Attractor(String.format("%s %02d", Intl.intl("Attractor"), d_data.attractors.flatten(Attractor.class).size() + 1));
		for (IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(Attractor.class))
			copy(a, prop);
		a.setLocation(get(ROOM), get(Attractor.ROOM_NORMAL), get(Attractor.LOCATION));
		UIHook.run(c, "AttractorBuilder.create", new SimpleOp((app, md) -> {
			md.beginWrite();
			Undo.begin(Intl.intl("Add Attractor"));
			try {
				AddObject.add(md, md.attractors, Collections.singleton(a));
			} finally {
				Undo.end(md);
				md.endWrite();
			}
		}), 0);
		// COMPLETED fires after UIHook.run returns, and the builder's properties are not cleared.
		firePropChanged(COMPLETED);
	}

	private <T> void copy(Attractor a, IPropertySet.Prop<T> prop) {
		if (isDefined(prop))
			a.set(prop, get(prop));
	}
}
