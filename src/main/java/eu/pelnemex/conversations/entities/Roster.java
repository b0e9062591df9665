package eu.pelnemex.conversations.entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The contacts of an account, one per bare address. Asking for an unknown address creates its
 * contact.
 */
public class Roster {

	private final Account account;
	private final Map<Jid, Contact> contacts = new LinkedHashMap<>();

	public Roster(Account account) {
		this.account = account;
	}

	public synchronized Contact getContact(Jid jid) {
		Jid bare = jid == null ? null : jid.toBareJid();
		Contact contact = contacts.get(bare);
		if (contact == null) {
			contact = new Contact(bare);
			contact.setAccount(account);
			contacts.put(bare, contact);
		}
		return contact;
	}

	public synchronized List<Contact> getContacts() {
		return new ArrayList<>(contacts.values());
	}
}
