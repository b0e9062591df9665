package eu.pelnemex.conversations.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactItem;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The app's SQLite database: the signed-in user's account, the contacts (roster and friend
 * requests, one row per contact id), conversations and messages.
 */
public class DatabaseBackend extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "history";
	private static final int DATABASE_VERSION = 1;

	static final String CONTACTS = "contacts";

	private static DatabaseBackend instance;

	private final Context context;

	private DatabaseBackend(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static synchronized DatabaseBackend getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DatabaseBackend(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// key: the contact id without the server ("ct123" for "ct123@server"; a phone number or a
		// Facebook id for contacts imported from those). kind: "phone", "fb" or null.
		db.execSQL("CREATE TABLE " + CONTACTS + " (key TEXT PRIMARY KEY, jid TEXT, name TEXT, status TEXT,"
				+ " picture TEXT, number TEXT, date_time TEXT, kind TEXT, in_roster INTEGER DEFAULT 0,"
				+ " updated INTEGER)");
		db.execSQL("CREATE TABLE conversations (uuid TEXT PRIMARY KEY, account TEXT, contact TEXT,"
				+ " name TEXT, muted INTEGER DEFAULT 0, created INTEGER)");
		db.execSQL("CREATE TABLE messages (uuid TEXT PRIMARY KEY, conversation TEXT, body TEXT,"
				+ " status INTEGER, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The contact id a key stands for: the part before "@" ("ct123" for "ct123@server/res"). */
	static String key(String id) {
		if (id == null) {
			return null;
		}
		int at = id.indexOf('@');
		return at >= 0 ? id.substring(0, at) : id;
	}

	/**
	 * The signed-in user's address: the APP_PREFIX ("ct") and the USER_ID the calling SDK
	 * registered, at the XMPP_SERVER; null while either preference is missing.
	 */
	public Jid getAccountJid() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = prefs.getString("USER_ID", null);
		String server = prefs.getString("XMPP_SERVER", null);
		if (userId == null || server == null) {
			return null;
		}
		try {
			return Jid.fromString(prefs.getString("APP_PREFIX", "ct") + userId + "@" + server).toBareJid();
		} catch (InvalidJidException e) {
			return null;
		}
	}

	/** The signed-in user's account with its roster; empty when signed out. */
	public synchronized List<Account> getAccounts() {
		Jid jid = getAccountJid();
		if (jid == null) {
			return new ArrayList<>();
		}
		Account account = new Account(jid, "");
		readRoster(account);
		List<Account> accounts = new ArrayList<>();
		accounts.add(account);
		return accounts;
	}

	private void readRoster(Account account) {
		try (Cursor c = getReadableDatabase().query(CONTACTS,
				new String[]{"jid", "name", "status", "picture", "in_roster"}, "jid LIKE ?",
				new String[]{"%@%"}, null, null, "updated")) {
			while (c.moveToNext()) {
				Jid jid;
				try {
					jid = Jid.fromString(c.getString(0));
				} catch (InvalidJidException e) {
					continue;
				}
				Contact contact = account.getRoster().getContact(jid);
				fill(contact, c.getString(1), c.getString(2), c.getString(3));
				contact.setInRoster(c.getInt(4) != 0);
			}
		}
	}

	private static void fill(Contact contact, String name, String status, String picture) {
		if (name != null) {
			contact.setDisplayName(name);
		}
		contact.setStatus(status);
		if (picture != null) {
			if (picture.startsWith("http")) {
				contact.setPictureUrl(picture);
			} else {
				contact.setFacebookId(picture);
			}
		}
	}

	/** Reloads the status and roster flag of a contact from its row, if it has one. */
	public void readContact(Contact contact) {
		try (Cursor c = getReadableDatabase().query(CONTACTS,
				new String[]{"name", "status", "picture", "in_roster"}, "key = ?",
				new String[]{key(contact.getJid().toString())}, null, null, null)) {
			if (c.moveToFirst()) {
				fill(contact, c.getString(0), c.getString(1), c.getString(2));
				contact.setInRoster(c.getInt(3) != 0);
			}
		}
	}

	/** Stores a contact's name, status, picture and roster flag in its row. */
	public synchronized void writeContact(Contact contact) {
		String jid = contact.getJid().toBareJid().toString();
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		if (contact.getDisplayName() != null) {
			values.put("name", contact.getDisplayName());
		}
		values.put("status", contact.getStatus());
		if (contact.getProfileId() != null) {
			values.put("picture", contact.getProfileId());
		}
		values.put("in_roster", contact.isInRoster() ? 1 : 0);
		values.put("updated", System.currentTimeMillis());
		SQLiteDatabase db = getWritableDatabase();
		if (db.update(CONTACTS, values, "key = ?", new String[]{key(jid)}) == 0) {
			values.put("key", key(jid));
			db.insert(CONTACTS, null, values);
		}
	}

	/** All pending requests: sent, received and blocked, newest first. */
	public List<Contact> getRequests() {
		return getRequests(false);
	}

	/**
	 * Pending requests as list rows whose first request status tells their state. With
	 * receivedOnly, only the requests received and not yet answered.
	 */
	public List<Contact> getRequests(boolean receivedOnly) {
		String selection = receivedOnly ? "status = ?" : "status IN (?, ?, ?)";
		String[] args = receivedOnly ? new String[]{"1", "%@%"} : new String[]{"0", "1", "2", "%@%"};
		List<Contact> requests = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(CONTACTS,
				new String[]{"jid", "name", "status", "picture"}, selection + " AND jid LIKE ?",
				args, null, null, "updated DESC, rowid DESC")) {
			while (c.moveToNext()) {
				Contact contact;
				try {
					contact = new Contact(Jid.fromString(c.getString(0)).toBareJid());
				} catch (InvalidJidException e) {
					continue;
				}
				String status = c.getString(2);
				fill(contact, c.getString(1), status, c.getString(3));
				String text = "0".equals(status) ? "Request sent"
						: "1".equals(status) ? "Request received" : "Blocked";
				contact.getRequestStatuses().add(new ContactItem.RequestStatus(text));
				requests.add(contact);
			}
		}
		return requests;
	}

	/** The stored conversation of an account with a contact, with its messages; null if none. */
	public Conversation findConversation(Account account, Jid contactJid) {
		Conversation conversation;
		try (Cursor c = getReadableDatabase().query("conversations",
				new String[]{"uuid", "name", "muted"}, "account = ? AND contact = ?",
				new String[]{account.getJid().toBareJid().toString(), contactJid.toBareJid().toString()},
				null, null, "created", "1")) {
			if (!c.moveToFirst()) {
				return null;
			}
			conversation = new Conversation(c.getString(0), account, contactJid.toBareJid(),
					c.getString(1), c.getInt(2) != 0);
		}
		try (Cursor c = getReadableDatabase().query("messages",
				new String[]{"uuid", "body", "status", "time"}, "conversation = ?",
				new String[]{conversation.getUuid()}, null, null, "time, rowid")) {
			while (c.moveToNext()) {
				conversation.add(new Message(c.getString(0), conversation.getUuid(), c.getString(1),
						c.getInt(2), c.getLong(3)));
			}
		}
		return conversation;
	}

	public synchronized void createConversation(Conversation conversation) {
		ContentValues values = new ContentValues();
		values.put("uuid", conversation.getUuid());
		values.put("account", conversation.getAccount().getJid().toBareJid().toString());
		values.put("contact", conversation.getJid().toString());
		values.put("name", conversation.getName());
		values.put("muted", conversation.isMuted() ? 1 : 0);
		values.put("created", System.currentTimeMillis());
		getWritableDatabase().insert("conversations", null, values);
	}

	public synchronized void createMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("uuid", message.getUuid());
		values.put("conversation", message.getConversationUuid());
		values.put("body", message.getBody());
		values.put("status", message.getStatus());
		values.put("time", message.getTime());
		getWritableDatabase().insert("messages", null, values);
	}
}
