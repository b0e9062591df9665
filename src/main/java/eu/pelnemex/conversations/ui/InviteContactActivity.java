/*
 * Lists contacts who can be sent a friend request and sends them, either one at a time by tapping
 * a row and confirming, or as a batch through a multi-select action mode when the launching intent
 * sets "multiple". Before any send, both paths check for a contact on the hard-coded domain or a
 * missing "USER_NAME" preference, and if either holds they show a login prompt instead. That
 * prompt opens a landing activity looked up by class name and then finishes this one. A send
 * records the request in ContactStore, sends it through xmppService, drops the contact from the
 * list items and calls onInvitationSent. filterContacts removes friends and already-requested
 * contacts of enabled accounts and may append a referrer row.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.colntok.voicecall.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactItem;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

public class InviteContactActivity extends ContactListActivity {

	/**
	 * Contacts checked in the current action mode. It is created empty when the mode starts and
	 * kept in step by onItemCheckedStateChanged; being a set, checking the same row twice keeps
	 * one entry.
	 */
	private Set<Contact> selectedContacts;
	private Set<String> contactIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.contactIds = new HashSet<String>();

		// The extra defaults to false, so single-tap mode is the default; the item click listener
		// below is installed in both modes.
		boolean multiple = getIntent().getBooleanExtra("multiple", false);

		if (multiple) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the framework the menu was not changed.
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Hides the soft keyboard opened for the search field before the action menu
					// appears.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getSearchEditText()
							.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					getMenuInflater().inflate(R.menu.select_multiple, menu);
					// A fresh set for each action mode, so checks from an earlier session do not
					// carry over.
					selectedContacts = new HashSet<>();
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					if (item.getItemId() == R.id.selection_submit) {
						List<Contact> selected = getSelectedContacts();
						// contacts on this domain need a login before they can be invited, wherever
						// one comes in the selection
						boolean loginNeeded = false;
						// The loop visits every contact, so if one of, say, three selected
						// contacts matches, none of the three is sent.
						for (Contact contact : selected)
							loginNeeded |= contact.getJid().getDomainpart().equals("abc.com");
						// In the login case nothing is sent and the method falls through to return
						// false, leaving the action mode open.
						if(loginNeeded || getDefaultPreferences().getString("USER_NAME", null) == null){
							showLoginDialog();
						}
						else{
							ContactStore contactStore = ContactStore.getInstance(getApplicationContext());
							for (int i = 0; i < selected.size(); i++) {
								Contact contact = selected.get(i);
								contactStore.sendRequest(contact.getDisplayName(), contact.getJid().toBareJid().toString(), "0", contact.getProfileId());
								xmppService.sendFriendRequest(contact.getDisplayName(), contact.getJid().toBareJid(), false);
								// Removing the contact keeps it from being offered again in this
								// list.
								getListItems().remove(contact);
							}
							InviteContactActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Friend requests sent.", Toast.LENGTH_SHORT).show();
								}
							});
							onInvitationSent();
							return true;
						}
					}

					// Reached for any other menu item and after the login prompt is shown.
					return false;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					// The position indexes getListItems(), so the list must be in adapter order;
					// the cast expects every row to be a Contact.
					Contact contact = (Contact) getListItems().get(position);
					if (checked) {
						selectedContacts.add(contact);
					} else {
						selectedContacts.remove(contact);
					}
					MenuItem item = mode.getMenu().findItem(R.id.selection_submit);
					item.setTitle("Invite");
				}

			});
		}
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getSearchEditText().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				ContactItem c = getListItems().get(position);
				// The same login check as the batch path, applied to the single tapped row.
				if(c.getJid().getDomainpart().equals("abc.com") || getDefaultPreferences().getString("USER_NAME", null) == null){
					showLoginDialog();
				}
				else
					showFriendRequestDialog((Contact) c);
			}

		});
	}

	/**
	 * Asks for confirmation; "Yes" runs the same store, XMPP and list steps as the batch path for
	 * one contact, and cancel closes with no action.
	 */
	private void showFriendRequestDialog(final Contact contact) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Friend request");
		builder.setMessage("Do you want to send friend request?");
		builder.setNeutralButton(this.getString(R.string.cancel), null);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				InviteContactActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Friend request sent.", Toast.LENGTH_SHORT).show();
					}
				});

				ContactStore.getInstance(getApplicationContext()).sendRequest(contact.getDisplayName(), contact.getJid().toBareJid().toString(), "0", contact.getProfileId());
				xmppService.sendFriendRequest(contact.getDisplayName(), contact.getJid().toBareJid(), false);
				getListItems().remove(contact);
				onInvitationSent();
			}
		});
		builder.create().show();
	}

	public void showLoginDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Login");
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage("You need Facebook login to continue chat/call.");
		builder.setNeutralButton(this.getString(R.string.cancel), null);
		builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				redirectToLogin();
			}
		});

		builder.create().show();
	}

	/**
	 * Loads the landing activity by class name, starts it with the clear-top, new-task and
	 * single-top flags plus a true "fourceFBLogin" extra, then finishes this activity so it leaves
	 * the back stack.
	 */
	private void redirectToLogin()
	{
		Class<?> cls = null;
		try {
			cls = Class.forName("eu.pelnemex.conversations.ui.threebytes.LandingActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(InviteContactActivity.this, cls);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fourceFBLogin", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onListReady() {

	}
	
	@Override
	protected void filterContacts(String contactFilter) {
		// Pruning only runs when the list has rows.
		if (getListItems().size() > 0) {
			for (Account account : xmppService.getAccounts()) {
				// Contacts of disabled accounts are not checked, so they stay in the list.
				if (account.getStatus() != Account.State.DISABLED) {
					for (Contact contact : account.getRoster().getContacts()) {
						// Removal goes by Contact equality, so a roster contact removes the
						// matching list row.
						if(contact.isFriend() || contact.isRequestSent())
							getListItems().remove(contact);
					}
				}
			}
		}
		// The referrer who invited a user without an account yet, on the default server "abc.com"
		String referrer = getIntent().getStringExtra("referrer");
		if (referrer != null) {
			try {
				getListItems().add(new Contact(Jid.fromString(referrer + "@abc.com")));
			} catch (InvalidJidException e) {
				// not an address: no row
			}
		}
		// One notify after both the pruning and the referrer row.
		getListItemAdapter().notifyDataSetChanged();
	}

	/**
	 * Copies the set into a list so the send loop can index it; the order is the set's iteration
	 * order, not the order of selection.
	 */
	private List<Contact> getSelectedContacts() {
		List<Contact> contacts = new ArrayList<>();
		for (Contact contact : selectedContacts) {
			contacts.add(contact);
		}
		return contacts;
	}

}
