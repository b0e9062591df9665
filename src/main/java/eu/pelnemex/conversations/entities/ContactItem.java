package eu.pelnemex.conversations.entities;

import java.util.List;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * A row of the contact lists: an address, a name and the states of its friend requests.
 */
public interface ContactItem {

	Jid getJid();

	String getDisplayName();

	List<RequestStatus> getRequestStatuses();

	/**
	 * The state of a friend request as the lists show it: "Request sent", "Request received" or
	 * "Blocked".
	 */
	class RequestStatus {

		private final String text;

		public RequestStatus(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
