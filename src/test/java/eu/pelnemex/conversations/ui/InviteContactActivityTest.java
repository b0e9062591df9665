/*
 * Robolectric tests of the invite screen, which lists roster contacts and turns a pick into a sent
 * friend request. Each test signs in through the calling SDK and binds a running chat service,
 * seeds its roster, then opens InviteContactActivity in single or multiple-choice mode. Rows are
 * found by display name, and the tests check the statuses recorded in ContactStore and the rows
 * left on screen. Single picks are confirmed in a dialog, and multiple picks go through the list's
 * action mode. A contact on abc.com, or a missing USER_NAME preference, brings a Login dialog
 * instead of an invite.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ListView;

import com.colntok.voicecall.R;
import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import eu.pelnemex.conversations.entities.ContactItem;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.LandingActivity;
import eu.pelnemex.conversations.xmpp.jid.Jid;

@RunWith(RobolectricTestRunner.class)
public class InviteContactActivityTest {
    /**
     * The application context that the fixture, the preferences and the store share.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched only after the roster is seeded, and read by every assertion on recorded statuses.
     */
    private ContactStore store;

    /** Signs the user in, binds the chat service and stores contacts Bob, Cy, Di, Zed (abc.com) and friend Eve. */
    static XmppConnectionService signIn(Context context) throws Exception {
        // The preference written next holds the display name that InviteContactActivity checks
        // before inviting; the second test removes it to force the Login dialog.
        CallService.getDefaultInstance().registerForChat("1", "Me", "M", null, "S", "k", context, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_NAME", "Me").commit();
        // Binding the service's own binder to its component makes every later bindService from an
        // activity reach this instance, so roster entries added through it are the ones the
        // screens see.
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, XmppConnectionService.class), service.onBind(null));
        return service;
    }

    @Before
    public void setUp() throws Exception {
        XmppConnectionService service = signIn(context);
        // Four roster entries, one of them on abc.com; Eve comes in through a friend request
        // instead, and the first test expects her not to be offered.
        service.addToRoster("ct2@localhost", "Bob");
        service.addToRoster("ct3@localhost", "Cy");
        service.addToRoster("ct4@localhost", "Di");
        service.addToRoster("ct6@abc.com", "Zed");
        service.sendFriendRequest("Eve", Jid.fromString("ct5@localhost"), true);
        store = ContactStore.getInstance(context);
    }

    /**
     * setup() runs the whole create-to-resume cycle, and idling the main looper lets posted list
     * loading finish before rows are looked up; "multiple" switches to multi-selection.
     */
    private InviteContactActivity open(boolean multiple) {
        InviteContactActivity activity = Robolectric.buildActivity(InviteContactActivity.class,
                new Intent(context, InviteContactActivity.class).putExtra("multiple", multiple)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Linear search by display name; the first match wins, and -1 means no row, which the tests
     * use to assert a row was dropped.
     */
    private static int row(ContactListActivity activity, String name) {
        for (int i = 0; i < activity.getListItems().size(); i++)
            if (activity.getListItems().get(i).getDisplayName().equals(name))
                return i;
        return -1;
    }

    private static void tap(ContactListActivity activity, String name) {
        ListView list = activity.getListView();
        // Only the position matters here: the view is null and the id 0; an unknown name passes
        // -1.
        list.performItemClick(null, row(activity, name), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a button of the dialog on top and lets its listener run. */
    static void click(int button) {
        // Uses the latest dialog shown by any activity, then idles so work the listener posted has
        // run before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void invitesRecordARequestSentAndDropTheRow() {
        InviteContactActivity activity = open(false);
        // The four roster contacts Bob, Cy, Di and Zed are listed, and Eve is not.
        assertEquals(4, activity.getListItems().size());
        assertEquals(-1, row(activity, "Eve"));

        tap(activity, "Bob");
        // Confirming the dialog records status "0" under the full jid and removes Bob's row.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.hasStatus("ct2@localhost", "0"));
        assertEquals(-1, row(activity, "Bob"));

        // A fresh multi-selection screen still lacks Bob, so the drop comes from the store and not
        // only from the old list.
        activity = open(true);
        assertEquals(-1, row(activity, "Bob"));
        activity.getListView().setItemChecked(row(activity, "Cy"), true);
        activity.getListView().setItemChecked(row(activity, "Di"), true);
        // Checking rows starts the list's choice action mode, which ListView keeps in the private
        // field mChoiceActionMode; reflection fetches it so its submit item can be pressed.
        ActionMode mode = ReflectionHelpers.getField(activity.getListView(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.selection_submit, 0);
        // The bare ids are checked here and the full jid above; the test expects both forms to
        // match.
        assertTrue(store.hasStatus("ct3", "0"));
        assertTrue(store.hasStatus("ct4", "0"));
        // Of the four, only Zed is left: Bob went earlier, Cy and Di now.
        assertEquals(1, activity.getListItems().size());
        assertEquals("Zed", activity.getListItems().get(0).getDisplayName());
    }

    @Test
    public void placeholderServerOrMissingNameAsksForLogin() {
        // Zed's jid is on abc.com, so a tap asks for login and no sent status may be stored for
        // him.
        InviteContactActivity activity = open(false);
        tap(activity, "Zed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(dialog).getTitle().toString());
        assertFalse(store.hasContact("ct6") && store.hasStatus("ct6", "0"));
        // so does a selection that holds such a contact, wherever it comes in the selection
        InviteContactActivity picker = open(true);
        // Di is checked before Zed, so the whole submit is refused, and Di gets no status either.
        picker.getListView().setItemChecked(row(picker, "Di"), true);
        picker.getListView().setItemChecked(row(picker, "Zed"), true);
        ActionMode mode = ReflectionHelpers.getField(picker.getListView(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.selection_submit, 0);
        assertEquals("Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(store.hasStatus("ct4", "0") || store.hasStatus("ct6", "0"));

        // Without USER_NAME even a localhost contact asks for login; the single-choice screen
        // opened first is reused.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("USER_NAME").commit();
        tap(activity, "Bob");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(dialog).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts LandingActivity with fourceFBLogin set, and Bob still has no
        // sent status.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(landing.getBooleanExtra("fourceFBLogin", false));
        assertFalse(store.hasStatus("ct2", "0"));
    }
}
