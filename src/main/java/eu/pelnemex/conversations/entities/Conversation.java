/*
 * Pairs an account with one contact's address and collects that chat's messages; DatabaseBackend
 * rebuilds it from stored rows, adding messages in time order, or stores a new one.
 */
package eu.pelnemex.conversations.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The chat of an account with one contact, and its messages in the order they came.
 */
public class Conversation {

	private final String uuid;
	private final Account account;
	private final Jid contactJid;
	private String name;
	private boolean muted;
	private final List<Message> messages = new ArrayList<>();

	public Conversation(Account account, Jid contactJid, String name) {
		// New chats get a random UUID and start unmuted; message rows point back to this uuid.
		this(UUID.randomUUID().toString(), account, contactJid, name, false);
	}

	public Conversation(String uuid, Account account, Jid contactJid, String name, boolean muted) {
		this.uuid = uuid;
		this.account = account;
		this.contactJid = contactJid;
		this.name = name;
		this.muted = muted;
	}

	public String getUuid() {
		return uuid;
	}

	public Account getAccount() {
		return account;
	}

	public Jid getJid() {
		return contactJid;
	}

	public String getName() {
		return name;
	}

	public boolean isMuted() {
		return muted;
	}

	public synchronized List<Message> getMessages() {
		// Copies under the lock, so callers can iterate while another thread adds.
		return new ArrayList<>(messages);
	}

	public synchronized void add(Message message) {
		messages.add(message);
	}
}
