/*
 * Supplies a shared singleton that appends one localized log line naming the behavior mode:
 * Steering when the app's simulation parameters enable reactive steering, otherwise SFPE.
 */
package merlin;

import java.util.List;

import thunderheadeng.Intl;
import thunderheadeng.gui.IAdditionalLogParams;

public class AdditionalLogParams implements IAdditionalLogParams {

	static public final AdditionalLogParams INSTANCE = new AdditionalLogParams();
	
	public void getAdditionalParams(List<String> params) {
		String behaviorType = MerlinApp.getApp().getData().simParams.reactiveSteering ? Intl.intl("Steering") : Intl.intl("SFPE");
		params.add(Intl.intl("Behavior Mode") + ": " + behaviorType);
	}
}
