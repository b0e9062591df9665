package eu.pelnemex.conversations.xmpp.jid;

/**
 * Thrown when a string is not a valid address of the form local@domain/resource.
 */
public class InvalidJidException extends Exception {

	public InvalidJidException(String message) {
		super(message);
	}
}
