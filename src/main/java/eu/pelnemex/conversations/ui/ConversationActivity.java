/*
 * Shows the user's stored conversations, most recent first, and the messages of the selected one.
 * Once the service is bound, onServiceReady reads the conversation rows of each account from the
 * database and sorts them, then redraws both lists. It also registers a callback on the service,
 * so every stored message triggers the same reload; onStop removes the callback. The selection is
 * kept as a uuid, which survives reloads that replace the conversation objects.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.colntok.voicecall.R;
import com.quaviro.livetalk.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The home screen: the user's conversations, newest first, and the messages of the one picked (or
 * named by the CONVERSATION extra). Its menu opens the user lists, swipe cards, invites, friend
 * requests, live talk and the own profile.
 */
public class ConversationActivity extends ConversationsBaseActivity {

	/** Extra: the uuid of the conversation to show. */
	public static final String CONVERSATION = "conversationUuid";

	/**
	 * Backing lists of the two adapters; they are only changed in place, so the adapters keep
	 * seeing them.
	 */
	private final List<Conversation> conversations = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private ArrayAdapter<Conversation> conversationAdapter;
	private ArrayAdapter<Message> messageAdapter;
	private TextView conversationTitle;
	private ListView messageList;
	/**
	 * Uuid of the shown conversation; null or unmatched means no message pane.
	 */
	private String selectedUuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		conversationTitle = (TextView) findViewById(R.id.conversation_title);
		messageList = (ListView) findViewById(R.id.message_list);
		ListView conversationList = (ListView) findViewById(R.id.conversation_list);
		conversationList.setEmptyView(findViewById(R.id.conversation_list_empty));

		conversationAdapter = new ArrayAdapter<Conversation>(this, R.layout.contact_list_row, R.id.row_title, conversations) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Conversation conversation = getItem(position);
				List<Message> all = conversation.getMessages();
				((TextView) view.findViewById(R.id.row_title)).setText(conversation.getName());
				((TextView) view.findViewById(R.id.row_subtitle)).setText(
						all.isEmpty() ? "" : all.get(all.size() - 1).getBody());
				return view;
			}
		};
		conversationList.setAdapter(conversationAdapter);
		conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the uuid is kept; showMessages looks the conversation up again on every
				// reload.
				selectedUuid = conversations.get(position).getUuid();
				showMessages();
			}
		});

		messageAdapter = new ArrayAdapter<Message>(this, R.layout.contact_list_row, R.id.row_title, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Message message = getItem(position);
				((TextView) view.findViewById(R.id.row_title)).setText(message.getBody());
				((TextView) view.findViewById(R.id.row_subtitle)).setText(
						(message.getStatus() == Message.STATUS_RECEIVED ? "Received " : "Sent ")
								+ DateUtils.formatDateTime(ConversationActivity.this, message.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				return view;
			}
		};
		messageList.setAdapter(messageAdapter);
		// May be null, in which case nothing is shown until a row is tapped.
		selectedUuid = getIntent().getStringExtra(CONVERSATION);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this intent rather than the one that first
		// created the screen.
		setIntent(intent);
		// An intent without the extra keeps the current selection.
		if (intent.getStringExtra(CONVERSATION) != null)
			selectedUuid = intent.getStringExtra(CONVERSATION);
		// When not yet bound, the bind itself runs onServiceReady later.
		if (xmppService != null)
			onServiceReady();
	}

	/** Reloads the conversations of the user's accounts with their messages, and again on each new message. */
	@Override
	void onServiceReady() {
		// Re-registered on every reload, so it stays set after onNewIntent and rebinds.
		xmppService.onMessageStored = new Runnable() {
			@Override
			public void run() {
				onServiceReady();
			}
		};
		conversations.clear();
		for (Account account : xmppService.getAccounts()) {
			// Rows are read by account bare address; try-with-resources closes the cursor even if
			// a lookup throws.
			try (Cursor c = xmppService.databaseBackend.getReadableDatabase().query("conversations",
					new String[]{"contact"}, "account = ?", new String[]{account.getJid().toBareJid().toString()},
					null, null, null)) {
				while (c.moveToNext()) {
					try {
						// A stored contact that is not a valid address is skipped, and its row is
						// left out of the list.
						Conversation conversation = xmppService.databaseBackend.findConversation(account,
								Jid.fromString(c.getString(0)));
						if (conversation != null)
							conversations.add(conversation);
					} catch (InvalidJidException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The arguments are swapped for a newest-first order. With a at 500 and b at 900, compare
		// gives Long.compare(900, 500) = 1, so a sorts after b. Empty conversations count as 0 and
		// end up last.
		Collections.sort(conversations, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				return Long.compare(lastTime(b), lastTime(a));
			}
		});
		conversationAdapter.notifyDataSetChanged();
		showMessages();
	}

	private static long lastTime(Conversation conversation) {
		List<Message> all = conversation.getMessages();
		// Takes the time of the list's last message as the conversation's latest.
		return all.isEmpty() ? 0 : all.get(all.size() - 1).getTime();
	}

	private void showMessages() {
		Conversation selected = null;
		for (Conversation conversation : conversations) {
			// Without a match, selected stays null and the title and message list are hidden
			// below.
			if (conversation.getUuid().equals(selectedUuid))
				selected = conversation;
		}
		messages.clear();
		if (selected != null) {
			conversationTitle.setText(selected.getName());
			messages.addAll(selected.getMessages());
		}
		conversationTitle.setVisibility(selected == null ? View.GONE : View.VISIBLE);
		messageList.setVisibility(selected == null ? View.GONE : View.VISIBLE);
		messageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		// Cleared before the base class unbinds, so the service no longer calls into a stopped
		// screen.
		if (xmppService != null)
			xmppService.onMessageStored = null;
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conversations, menu);
		// The badge shows the count of pending requests read when the menu is built.
		updateMenuBadge(menu.findItem(R.id.action_friend_requests), getApplicationContext());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		int id = item.getItemId();
		if (id == R.id.action_user_list) {
			intent.setClass(this, FirebaseContactActivity.class);
			intent.putExtra("searchType", "new");
		} else if (id == R.id.action_swipe_cards) {
			intent.setClass(this, SwipeFirebaseContactSearchableListItemActivity.class);
			intent.putExtra("searchType", "new");
		} else if (id == R.id.action_invite_contacts) {
			intent.setClass(this, InviteContactActivity.class);
			intent.putExtra("multiple", true);
		} else if (id == R.id.action_live_talk) {
			intent.setClass(this, MainActivity.class);
		} else if (id == R.id.action_my_profile) {
			intent.setClass(this, MyProfileDetailsActivity.class);
			intent.putExtra("ownProfile", true);
			// The profile id is "ct" plus the stored USER_ID; with no id stored it is just "ct".
			intent.putExtra("profileId", "ct" + getDefaultPreferences().getString("USER_ID", ""));
		} else {
			// Unhandled items, such as the friend-requests entry, fall through to the base class.
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}
}
