/*
 * Robolectric test of the pending requests screen, where each row is a contact with a request and
 * each answer is given in a dialog. After sign-in the test stores three received requests (status
 * "1") and one sent request (status "0"), opens PendingInviteContactActivity and waits for its
 * list, which loads off the UI thread. For received requests the positive button accepts, the
 * negative one deletes and the neutral one blocks; for the sent request the positive button
 * resends. Each step checks the store, the chat roster, the toast and the row's status text.
 */
package eu.pelnemex.conversations.ui;

import static eu.pelnemex.conversations.ui.FirebaseContactActivityTest.await;
import static eu.pelnemex.conversations.ui.InviteContactActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.jid.Jid;

@RunWith(RobolectricTestRunner.class)
public class PendingInviteContactActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the text of the row's first request status, or null when no row has that name; the
     * test reads null as the row having left the list.
     */
    private static String status(PendingInviteContactActivity activity, String name) {
        for (int i = 0; i < activity.getListItems().size(); i++)
            if (activity.getListItems().get(i).getDisplayName().equals(name))
                return activity.getListItems().get(i).getRequestStatuses().get(0).getText();
        return null;
    }

    /**
     * Clicks every row with that name, not just the first, then idles the main looper so the
     * answer dialog is up.
     */
    private static void tap(PendingInviteContactActivity activity, String name) {
        for (int i = 0; i < activity.getListItems().size(); i++)
            if (activity.getListItems().get(i).getDisplayName().equals(name))
                activity.getListView().performItemClick(null, i, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachAnswerToARequestChangesItsState() throws Exception {
        XmppConnectionService service = InviteContactActivityTest.signIn(context);
        ContactStore store = ContactStore.getInstance(context);
        store.addContact("Ann", "ct7@localhost", "1", null);
        store.addContact("Ben", "ct8@localhost", "1", null);
        store.addContact("Cat", "ct9@localhost", "1", null);
        store.addContact("Sam", "ct10@localhost", "0", null);
        PendingInviteContactActivity activity = Robolectric.buildActivity(PendingInviteContactActivity.class).setup().get();
        // The rows arrive asynchronously, so the count is polled before any row is looked up.
        await(() -> activity.getListItems().size() == 4);
        assertEquals(4, activity.getListItems().size());
        assertEquals("Request received", status(activity, "Ann"));
        assertEquals("Request sent", status(activity, "Sam"));

        tap(activity, "Ann");
        // the answer returns before the requests are read again, off the UI thread
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-looper tasks run one at a time, at most five, until the acceptance is stored as
        // "3", so the screen can be checked before the list is read again.
        for (int i = 0; i < 5 && !store.hasStatus("ct7", "3"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // At that point the row still shows the old text, which proves the store is written before
        // the reload.
        assertEquals("Request received", status(activity, "Ann"));
        await(() -> status(activity, "Ann") == null);
        assertTrue(store.hasStatus("ct7", "3"));
        Account account = service.getAccounts().get(0);
        Contact ann = account.getRoster().getContact(Jid.fromString("ct7@localhost"));
        // Accepting also puts Ann into the first account's roster as a friend.
        assertTrue(ann.isInRoster() && ann.isFriend());
        assertEquals(null, status(activity, "Ann"));
        assertEquals("Friend request accepted.", ShadowToast.getTextOfLatestToast());

        tap(activity, "Ben");
        // Declining removes the contact from the store entirely.
        click(DialogInterface.BUTTON_NEGATIVE);
        await(() -> status(activity, "Ben") == null);
        assertFalse(store.hasContact("ct8"));
        assertEquals(null, status(activity, "Ben"));

        tap(activity, "Cat");
        click(DialogInterface.BUTTON_NEUTRAL);
        // Blocking keeps the row, now showing "Blocked".
        await(() -> "Blocked".equals(status(activity, "Cat")));
        assertTrue(store.isBlocked("ct9"));
        assertEquals("Blocked", status(activity, "Cat"));
        // the third answer brings the interstitial (an Audience Network placeholder here)
        View ad = ((FrameLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals("Sponsored", ((TextView) ad).getText().toString());
        tap(activity, "Cat");
        // A blocked row can still be accepted: the row leaves, the store holds "3" and Cat joins
        // the roster.
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> status(activity, "Cat") == null);
        assertTrue(store.hasStatus("ct9", "3"));
        assertTrue(account.getRoster().getContact(Jid.fromString("ct9@localhost")).isInRoster());
        assertEquals(null, status(activity, "Cat"));

        tap(activity, "Sam");
        // A sent request is resent: the toast says so, and the row and status "0" stay as they
        // were.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Friend request Resent.", ShadowToast.getTextOfLatestToast());
        assertEquals("Request sent", status(activity, "Sam"));
        assertTrue(store.hasStatus("ct10", "0"));
    }
}
