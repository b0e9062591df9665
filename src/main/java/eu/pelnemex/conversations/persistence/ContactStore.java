package eu.pelnemex.conversations.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.List;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The contacts and friend requests kept on the device, one row per contact id. A contact can be
 * asked for by its id ("ct123") or by its address ("ct123@server"): both name the same row. The
 * checks also take the bare id that the calling SDK's pushes use ("123", behind the APP_PREFIX).
 * Request status codes: "0" request sent, "1" request received, "2" blocked or reported, "3"
 * friend. Phone contacts and Facebook friends imported at sign-in are rows of kind "phone" / "fb".
 */
public class ContactStore {

	private static ContactStore instance;

	private final DatabaseBackend backend;
	private final Context context;

	private ContactStore(Context context) {
		this.backend = DatabaseBackend.getInstance(context);
		this.context = context.getApplicationContext();
	}

	public static synchronized ContactStore getInstance(Context context) {
		if (instance == null || instance.backend != DatabaseBackend.getInstance(context)) {
			instance = new ContactStore(context);
		}
		return instance;
	}

	/** The store, if any caller has opened it yet; null otherwise. */
	public static synchronized ContactStore peekInstance() {
		return instance;
	}

	private String column(String id, String column) {
		try (Cursor c = backend.getReadableDatabase().query(DatabaseBackend.CONTACTS,
				new String[]{column}, "key = ?", new String[]{DatabaseBackend.key(id)},
				null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Whether the row of the id, or of the id behind the APP_PREFIX, matches the selection. */
	private boolean exists(String id, String selection, String value) {
		String key = DatabaseBackend.key(id);
		String prefixed = PreferenceManager.getDefaultSharedPreferences(context).getString("APP_PREFIX", "ct") + key;
		try (Cursor c = backend.getReadableDatabase().query(DatabaseBackend.CONTACTS,
				new String[]{"key"}, "key IN (?, ?)" + selection, value == null
						? new String[]{key, prefixed}
						: new String[]{key, prefixed, value},
				null, null, null)) {
			return c.moveToFirst();
		}
	}

	/** Writes the given fields of a contact's row, creating the row if needed; null fields keep their value. */
	private synchronized void save(String id, ContentValues values) {
		if (id == null) {
			return;
		}
		values.put("updated", System.currentTimeMillis());
		SQLiteDatabase db = backend.getWritableDatabase();
		String key = DatabaseBackend.key(id);
		if (db.update(DatabaseBackend.CONTACTS, values, "key = ?", new String[]{key}) == 0) {
			values.put("key", key);
			if (!values.containsKey("jid")) {
				values.put("jid", id);
			}
			db.insert(DatabaseBackend.CONTACTS, null, values);
		}
	}

	private void saveRequest(String name, String jid, String status, String pictureId) {
		ContentValues values = new ContentValues();
		if (jid != null && jid.indexOf('@') >= 0) {
			values.put("jid", jid);
		}
		if (name != null) {
			values.put("name", name);
		}
		values.put("status", status);
		if (pictureId != null && !pictureId.isEmpty()) {
			values.put("picture", pictureId);
		}
		save(jid, values);
	}

	public void addContact(String name, String jid, String status, String fbId) {
		saveRequest(name, jid, status, fbId);
	}

	public void sendRequest(String name, String bareJid, String status, String profileId) {
		saveRequest(name, bareJid, status, profileId);
	}

	public void saveInvite(String name, String jid, String status, String pictureId) {
		saveRequest(name, jid, status, pictureId);
	}

	public void updateRequestStatus(String name, String bareJid, String status) {
		saveRequest(name, bareJid, status, null);
	}

	/** Records a phone contact (phone true, id the number) or a Facebook friend (id the Facebook id). */
	public void addContact(String name, String id, boolean phone, String number, String imageUrl, String dateTime) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("kind", phone ? "phone" : "fb");
		values.put("number", number);
		values.put("picture", imageUrl);
		values.put("date_time", dateTime);
		save(id, values);
	}

	public boolean hasContact(String id) {
		return exists(id, "", null);
	}

	public boolean isStored(String id) {
		return hasContact(id);
	}

	public boolean hasStatus(String id, String status) {
		return exists(id, " AND status = ?", status);
	}

	public boolean isBlocked(String id) {
		return hasStatus(id, "2");
	}

	public boolean isReported(String id) {
		return hasStatus(id, "2");
	}

	public boolean isPhoneContact(String id) {
		return exists(id, " AND kind = ?", "phone");
	}

	public boolean isCtUser(String id) {
		return isPhoneContact(id);
	}

	public boolean isFbUser(String id) {
		return exists(id, " AND kind = ?", "fb");
	}

	/** The stored name of a contact, or null. */
	public String getName(String id) {
		return column(id, "name");
	}

	/** The contact's picture: an http URL or a Facebook id; null if none is known. */
	public String getPicture(String id) {
		return column(id, "picture");
	}

	public void setPicture(String id, String url) {
		ContentValues values = new ContentValues();
		values.put("picture", url);
		if (hasContact(id)) {
			save(id, values);
		}
	}

	public synchronized void deleteContact(String id) {
		backend.getWritableDatabase().delete(DatabaseBackend.CONTACTS, "key = ?",
				new String[]{DatabaseBackend.key(id)});
	}

	public void removeContact(String id) {
		deleteContact(id);
	}

	public void deleteRequest(String bareJid) {
		deleteContact(bareJid);
	}

	public synchronized void deleteNumber(String number) {
		backend.getWritableDatabase().delete(DatabaseBackend.CONTACTS, "number = ?", new String[]{number});
	}

	public List<Account> getAccounts() {
		return backend.getAccounts();
	}

	public Conversation findConversation(Account account, Jid jid) {
		return backend.findConversation(account, jid);
	}
}
