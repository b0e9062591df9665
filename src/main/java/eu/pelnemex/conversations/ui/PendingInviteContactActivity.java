/*
 * Shows pending friend requests and lets the user act on each one through a dialog chosen by the
 * text of its first request status. A blocked contact can be unblocked, a received request can be
 * accepted, deleted or blocked, and any other request can be resent or deleted. Most actions
 * update a status code in ContactStore and the contact through xmppService, then reload the list
 * with filterContacts. That method reads the requests on a worker thread and replaces the rows on
 * the UI thread. countRequestEvent keeps a persistent count of actions and shows an ad on each
 * third one.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.colntok.voicecall.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactItem;

public class PendingInviteContactActivity extends ContactListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so whatever super.onCreate runs still sees the earlier value.
		pendingMode = true;

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row at the tapped position, in list order.
				showRequestDialog(getListItems().get(position));
			}
		});
	}
	
	public void showRequestDialog(final ContactItem ci) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Friend Request");
		
		// Only the first status is read; each row needs at least one status, or get(0) throws.
		final String reqStatus = ci.getRequestStatuses().get(0).getText();
		final ContactStore contactStore = ContactStore.getInstance(getApplicationContext());
		// Chooses the dialog by prefix: "Blocked", then "Confirm" or "Request received", then
		// anything else.
		if(reqStatus.startsWith("Blocked")){
			builder.setTitle(ci.getDisplayName());
			builder.setMessage("Would you like to unblock?");
			builder.setNeutralButton(this.getString(R.string.cancel), null);
			builder.setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Unblocking writes code "3", the same code that accepting writes below;
					// blocking writes "2".
					contactStore.updateRequestStatus(ci.getDisplayName(), ci.getJid().toBareJid().toString(), "3");
					xmppService.addToRoster(ci.getJid().toBareJid().toString(), ci.getDisplayName());
					xmppService.updateContactStatus((Contact)ci, "3");
					PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Unblocked.", Toast.LENGTH_SHORT).show();
							// Unblocking reloads the list but does not call countRequestEvent.
							filterContacts(null);
						}
					});
				}
			});
			builder.create().show();			
		}
		else{
			// Received requests get Delete, Block and an accepting Yes; this branch has no cancel
			// button.
			if(reqStatus.startsWith("Confirm") || reqStatus.startsWith("Request received")){
				builder.setMessage("Would you like to accept friend request?");
				builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						contactStore.deleteRequest(ci.getJid().toBareJid().toString());
						filterContacts(null);
						PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Friend Request deleted.", Toast.LENGTH_SHORT).show();	
								countRequestEvent();
							}
						});
					}
				});
				builder.setNeutralButton("Block", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	contactStore.updateRequestStatus(ci.getDisplayName(), ci.getJid().toBareJid().toString(), "2");
				    	xmppService.updateContactStatus((Contact)ci, "2");
						filterContacts(null);
						PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Friend request blocked.", Toast.LENGTH_SHORT).show();								
								countRequestEvent();
							}
						});
					}
				});
			}
			else{
				builder.setMessage("Your request is not accepted. Would you like to invite again?");
				// Even cancel counts toward the ad counter here.
				builder.setNeutralButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						countRequestEvent();
					}
				});
				builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						contactStore.deleteRequest(ci.getJid().toBareJid().toString());
						filterContacts(null);
						PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Friend Request deleted.", Toast.LENGTH_SHORT).show();
								countRequestEvent();
							}
						});
					}
				});
			}
			// A single Yes button serves both non-blocked branches, so it checks reqStatus again
			// to choose between accepting and resending.
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if(reqStatus.startsWith("Confirm") || reqStatus.startsWith("Request received")){
						contactStore.updateRequestStatus(ci.getDisplayName(), ci.getJid().toBareJid().toString(), "3");
						xmppService.addToRoster(ci.getJid().toBareJid().toString(), ci.getDisplayName());
						// Accepting passes true; the resend below passes false.
						xmppService.sendFriendRequest(ci.getDisplayName(), ci.getJid().toBareJid(), true);
						filterContacts(null);
						PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Friend request accepted.", Toast.LENGTH_SHORT).show();
								countRequestEvent();
							}
						});
					}
					else{
						// A resend changes nothing in ContactStore and does not reload the list.
						xmppService.sendFriendRequest(ci.getDisplayName(), ci.getJid().toBareJid(), false);
						PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Friend request Resent.", Toast.LENGTH_SHORT).show();
								countRequestEvent();
							}
						});
					}
				}
			});
			builder.create().show();
		}
	}

	// every third request action triggers the ad hook
	private void countRequestEvent() {
		// The count lives in the default preferences, so it carries across launches: a stored 8
		// becomes 9 and shows the ad, while a stored 5 becomes 6 and does not.
		int ecount = getDefaultPreferences().getInt("requestEventCount", 0);
		SharedPreferences.Editor editor = getDefaultPreferences().edit();
		editor.putInt("requestEventCount", ++ecount).apply();
		if(ecount % 3 == 0)
			showAd(true);
	}

	@Override
	protected void filterContacts(final String contactFilter) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ContactItem> requests = new ArrayList<>();
				// The inherited filtered flag chooses between getRequests(true) and the plain
				// getRequests() call.
				if(filtered)
					requests.addAll(xmppService.databaseBackend.getRequests(true));
				else
					requests.addAll(xmppService.databaseBackend.getRequests());

				// The rows change on the UI thread; with a search text, only the names that hold it
				// stay, as ContactListActivity keeps them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clearing and refilling in one UI-thread pass means the adapter is
						// notified only once the list is complete.
						getListItems().clear();
						for (ContactItem request : requests)
							if (contactFilter == null || request.getDisplayName().toLowerCase(Locale.getDefault()).contains(contactFilter))
								getListItems().add(request);
						getListItemAdapter().notifyDataSetChanged();
					}
				});
			}
		});
		// the requests are read on a thread of their own, not the calling (UI) thread
		t.start();
	}

	@Override
	public void onListReady() {

	}
}
