package merlin.data.egress.scripting;

/** A behavior action that sends occupants to a destination. */
public interface IDestinationAction {
	IDestination getDestination();
}
