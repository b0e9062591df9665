package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.colntok.voicecall.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactItem;

/**
 * A list of contacts with a search box. Unless in pending mode, the rows are the stored contacts of
 * the user's accounts (their rosters); subclasses then drop rows in filterContacts. Typed text keeps
 * the rows whose name contains it.
 */
public abstract class ContactListActivity extends ConversationsBaseActivity {

	private ListView listView;
	private EditText searchEditText;
	private final List<ContactItem> listItems = new ArrayList<>();
	private ArrayAdapter<ContactItem> listItemAdapter;

	/** Set by screens whose subclass fills the rows itself in filterContacts. */
	protected boolean pendingMode = false;
	/** Whether a search text is in force. */
	protected boolean filtered = false;

	protected abstract void filterContacts(String contactFilter);

	/** Called after each refresh of the rows. */
	public abstract void onListReady();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		listView = (ListView) findViewById(R.id.contact_list);
		listView.setEmptyView(findViewById(R.id.contact_list_empty));
		listItemAdapter = new ArrayAdapter<ContactItem>(this, R.layout.contact_list_row, R.id.row_title, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ContactItem item = getItem(position);
				((TextView) view.findViewById(R.id.row_title)).setText(item.getDisplayName());
				List<ContactItem.RequestStatus> statuses = item.getRequestStatuses();
				((TextView) view.findViewById(R.id.row_subtitle)).setText(statuses.isEmpty()
						? item.getJid().toBareJid().toString() : statuses.get(0).getText());
				return view;
			}
		};
		listView.setAdapter(listItemAdapter);
		searchEditText = (EditText) findViewById(R.id.contact_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (xmppService != null)
					refreshList();
			}
		});
	}

	@Override
	void onServiceReady() {
		refreshList();
	}

	private void refreshList() {
		String text = searchEditText.getText().toString().trim().toLowerCase(Locale.getDefault());
		filtered = !text.isEmpty();
		if (!pendingMode) {
			listItems.clear();
			for (Account account : xmppService.getAccounts()) {
				for (Contact contact : account.getRoster().getContacts())
					listItems.add(contact);
			}
		}
		filterContacts(text);
		if (filtered) {
			for (Iterator<ContactItem> it = listItems.iterator(); it.hasNext(); ) {
				String name = it.next().getDisplayName();
				if (name == null || !name.toLowerCase(Locale.getDefault()).contains(text))
					it.remove();
			}
		}
		listItemAdapter.notifyDataSetChanged();
		onListReady();
	}

	public ListView getListView() {
		return listView;
	}

	public List<ContactItem> getListItems() {
		return listItems;
	}

	public ArrayAdapter<ContactItem> getListItemAdapter() {
		return listItemAdapter;
	}

	public EditText getSearchEditText() {
		return searchEditText;
	}

	/** Redraws the rows after invited contacts were dropped; their checks no longer apply. */
	public void onInvitationSent() {
		listView.clearChoices();
		listItemAdapter.notifyDataSetChanged();
	}

	/** Shows an interstitial if one is loaded. */
	public boolean showAd(boolean show) {
		return canShowAdNow(show);
	}
}
