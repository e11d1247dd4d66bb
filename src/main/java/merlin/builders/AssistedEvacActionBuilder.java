/*
 * Builds one of three assisted-evacuation actions, chosen by TYPE. Assisting and waiting need a
 * TEAM, and detaching does not. Every property change also fires VALIDITY, so listeners can check
 * isValid again.
 */
package merlin.builders;

import java.util.Collections;

import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.util.IPropertySet;

/** Builds the assisted evacuation actions: assist occupants (with a team), wait for assistance, detach assistants. */
public class AssistedEvacActionBuilder extends ABehaviorActionBuilder {
	public enum Type { ASSIST_OCCUPANTS, WAIT_FOR_ASSISTANCE, DETACH_ASSISTANTS }

	public static final IPropertySet.Prop<Type> TYPE = new IPropertySet.Prop<>("AssistedEvacActionBuilder.TYPE", Type.ASSIST_OCCUPANTS);
	public static final IPropertySet.Prop<AssistedEvacTeam> TEAM = new IPropertySet.Prop<>("AssistedEvacActionBuilder.TEAM", null);

	public AssistedEvacActionBuilder(MerlinData md, Type type) {
		super(md);
		set(TYPE, type);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void set(Prop prop, Object val) {
		// Every set, whatever the property, also fires VALIDITY, between pause and resume.
		pause();
		super.set(prop, val);
		firePropChanged(VALIDITY);
		resume();
	}

	@Override
	public boolean isValid() {
		return get(TYPE) == Type.DETACH_ASSISTANTS || get(TEAM) != null;
	}

	@Override
	protected IBehaviorAction create() {
		switch (get(TYPE)) {
		case ASSIST_OCCUPANTS: return new AssistOccupants(get(TEAM));
		// WaitForAssistance takes a set of teams, and the builder gives it only the chosen one.
		case WAIT_FOR_ASSISTANCE: return new WaitForAssistance(Collections.singleton(get(TEAM)));
		// DETACH_ASSISTANTS, the only type valid without a team, ignores TEAM.
		default: return new DetachAssistants();
		}
	}

	@Override
	public void reset() {
	}
}
