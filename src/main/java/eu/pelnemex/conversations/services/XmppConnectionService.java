package eu.pelnemex.conversations.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.persistence.DatabaseBackend;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * Holds the signed-in user's account (from the USER_ID and XMPP_SERVER preferences), its roster,
 * conversations and messages, all kept on the device through DatabaseBackend. The CHAT_MESSAGE
 * action adds "body" as a message from "remoteId" (named "remoteName") to that contact's
 * conversation; a body "acceptedname-:-:" followed by a name is kept as the notice that this
 * friend accepted the user's request. Activities bind it and get it from
 * {@link XmppBinder#getService()}.
 */
public class XmppConnectionService extends Service {

	public static final String ACTION_CHAT_MESSAGE = "CHAT_MESSAGE";

	/** Starts the body of a chat message that tells of an accepted friend request; the name follows. */
	private static final String INVITE_ACCEPTED = "acceptedname-:-:";

	public static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

	/** When set, the service is not restarted by the system after it is killed. */
	public static boolean stopRequested = false;

	/** Remote ids whose last call attempt failed as an unknown remote, with the time it failed. */
	public static Map<String, Date> invalidRemotes = Collections.synchronizedMap(new HashMap<String, Date>());

	public DatabaseBackend databaseBackend;

	/** Run on the main thread after a chat message was stored; the open home screen reloads. */
	public Runnable onMessageStored;

	public final ContactCache contactCache = new ContactCache();

	private final List<Account> accounts = new ArrayList<>();
	private final List<Conversation> conversations = new ArrayList<>();
	private final IBinder binder = new XmppBinder();

	public class XmppBinder extends Binder {
		public XmppConnectionService getService() {
			return XmppConnectionService.this;
		}
	}

	/** The pictures of stored contacts. */
	public class ContactCache {

		public boolean contains(String jid) {
			return ContactStore.getInstance(XmppConnectionService.this).isStored(jid);
		}

		public void updatePicture(String jid, String url) {
			ContactStore.getInstance(XmppConnectionService.this).setPicture(jid, url);
			List<Account> accounts = getAccounts();
			if (accounts.size() > 0) {
				try {
					accounts.get(0).getRoster().getContact(Jid.fromString(jid)).setPictureUrl(url);
				} catch (InvalidJidException e) {
					// not an address: only the stored picture changes
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		databaseBackend = DatabaseBackend.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CHAT_MESSAGE.equals(intent.getAction())) {
			receiveChatMessage(intent.getStringExtra("remoteId"), intent.getStringExtra("remoteName"),
					intent.getStringExtra("body"), intent.getStringExtra("fbId"));
		}
		return stopRequested ? START_NOT_STICKY : START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void receiveChatMessage(String remoteId, String remoteName, String body, String fbId) {
		List<Account> accounts = getAccounts();
		if (accounts.isEmpty() || remoteId == null || body == null) {
			return;
		}
		Jid jid;
		try {
			jid = Jid.fromString(remoteId).toBareJid();
		} catch (InvalidJidException e) {
			return;
		}
		Account account = accounts.get(0);
		Contact contact = account.getRoster().getContact(jid);
		databaseBackend.readContact(contact);
		if (remoteName != null && !remoteName.isEmpty()) {
			contact.setDisplayName(remoteName);
		}
		if (fbId != null && !fbId.isEmpty()) {
			contact.setFacebookId(fbId);
		}
		if (body.startsWith(INVITE_ACCEPTED)) {
			body = CallUtils.inviteAcceptedText(body.substring(INVITE_ACCEPTED.length()));
		}
		Conversation conversation = findOrCreateConversation(account, jid, false);
		Message message = new Message(conversation, body, Message.STATUS_RECEIVED);
		conversation.add(message);
		databaseBackend.createMessage(message);
		if (onMessageStored != null) {
			onMessageStored.run();
		}
	}

	/** The signed-in user's account, reloaded when the user changes; empty while signed out. */
	public synchronized List<Account> getAccounts() {
		Jid jid = databaseBackend.getAccountJid();
		if (jid == null) {
			accounts.clear();
			conversations.clear();
		} else if (accounts.isEmpty() || !accounts.get(0).getJid().equals(jid)) {
			accounts.clear();
			conversations.clear();
			accounts.addAll(databaseBackend.getAccounts());
		}
		return accounts;
	}

	public synchronized Conversation findOrCreateConversation(Account account, Jid jid, boolean muc) {
		Jid bare = jid.toBareJid();
		for (Conversation conversation : conversations) {
			if (conversation.getAccount().getJid().equals(account.getJid()) && conversation.getJid().equals(bare)) {
				return conversation;
			}
		}
		Conversation conversation = databaseBackend.findConversation(account, bare);
		if (conversation == null) {
			conversation = new Conversation(account, bare, account.getRoster().getContact(bare).getDisplayName());
			databaseBackend.createConversation(conversation);
		}
		conversations.add(conversation);
		return conversation;
	}

	private Contact rosterContact(Account account, Jid jid) {
		if (account == null) {
			List<Account> accounts = getAccounts();
			if (accounts.isEmpty()) {
				return new Contact(jid.toBareJid());
			}
			account = accounts.get(0);
		}
		return account.getRoster().getContact(jid);
	}

	/** Adds the contact to the roster, as a friend when accepted, else as a request sent. */
	public void createContact(String name, Jid jid, boolean accept) {
		sendFriendRequest(name, jid, accept);
	}

	/** Sends a friend request (accept false) or accepts one (accept true). */
	public void sendFriendRequest(String name, Jid bareJid, boolean accept) {
		Contact contact = rosterContact(null, bareJid);
		if (name != null) {
			contact.setDisplayName(name);
		}
		contact.setStatus(accept ? "3" : "0");
		contact.setInRoster(true);
		databaseBackend.writeContact(contact);
	}

	public void addToRoster(String bareJid, String name) {
		Jid jid;
		try {
			jid = Jid.fromString(bareJid);
		} catch (InvalidJidException e) {
			return;
		}
		Contact contact = rosterContact(null, jid);
		databaseBackend.readContact(contact);
		if (name != null) {
			contact.setDisplayName(name);
		}
		contact.setInRoster(true);
		databaseBackend.writeContact(contact);
	}

	/** Sets a contact's request status; a blocked contact ("2") leaves the roster. */
	public void updateContactStatus(Contact contact, String status) {
		Contact rosterContact = rosterContact(contact.getAccount(), contact.getJid());
		databaseBackend.readContact(rosterContact);
		rosterContact.setStatus(status);
		if ("2".equals(status)) {
			rosterContact.setInRoster(false);
		}
		databaseBackend.writeContact(rosterContact);
	}

	/**
	 * The picture of a contact, by id ("ct123") or address: an http URL or a Facebook id (whose
	 * picture of the given size the caller loads); null when none is known.
	 */
	public static String getAvatarUrl(String id, Context context, String size) {
		if (id == null) {
			return null;
		}
		return ContactStore.getInstance(context).getPicture(id);
	}

	/** Screen width in dp. */
	public static float getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density;
	}

	/** Screen height, in dp when inDp, else in pixels. */
	public static float getScreenHeight(Context context, boolean inDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return inDp ? metrics.heightPixels / metrics.density : metrics.heightPixels;
	}
}
