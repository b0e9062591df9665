/*
 * Robolectric tests for the home ConversationActivity, fed chat messages handed straight to
 * XmppConnectionService.onStartCommand and contacts stored in ContactStore. One test checks the
 * order of the conversation list, the messages of a clicked conversation, and the screen each menu
 * item starts. The other reads the friend-request badge count by drawing it onto a Canvas that
 * records text, and follows the count through a broadcast and a stop-and-restart. Both sign in
 * first through InviteContactActivityTest.signIn.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.colntok.voicecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.XmppConnectionService;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh row view from the adapter for the position and reads the TextView with the
     * given id, with no need for the list to lay out its children.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The badge layer paints its count as text. The Canvas subclass keeps only the drawText
     * strings, so the result is the painted count, for example "2".
     */
    private static String badge(ConversationActivity activity) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_friend_requests);
        final StringBuilder drawn = new StringBuilder();
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        };
        Drawable badge = ((LayerDrawable) item.getIcon()).findDrawableByLayerId(R.id.ic_badge);
        badge.setBounds(0, 0, 48, 48);
        badge.draw(canvas);
        return drawn.toString();
    }

    /**
     * Delivers one incoming message as a CHAT_MESSAGE start command, with flags 0 and start id 1.
     */
    private void chat(XmppConnectionService service, String remoteId, String name, String body) {
        service.onStartCommand(new Intent(context, XmppConnectionService.class).setAction("CHAT_MESSAGE")
                .putExtra("remoteId", remoteId).putExtra("remoteName", name).putExtra("body", body), 0, 1);
    }

    @Test
    public void homeShowsAConversationsMessagesAndItsMenuOpensEachScreen() throws Exception {
        XmppConnectionService service = InviteContactActivityTest.signIn(context);
        chat(service, "ct7@localhost", "Ann", "hello");
        chat(service, "ct7@localhost", "Ann", "You missed call.");
        chat(service, "ct8@localhost", "Ben", "hi");
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ListView conversations = (ListView) activity.findViewById(R.id.conversation_list);
        // Three messages from two senders give two conversations.
        assertEquals(2, conversations.getCount());
        // Ben's conversation, the most recent, comes first, with its last message as subtitle.
        assertEquals("Ben", text(conversations, 0, R.id.row_title));
        assertEquals("hi", text(conversations, 0, R.id.row_subtitle));
        // Position 1 is Ann's, and clicking it opens her messages in the same activity.
        conversations.performItemClick(null, 1, 0);
        ListView messages = (ListView) activity.findViewById(R.id.message_list);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.conversation_title)).getText().toString());
        assertEquals(2, messages.getCount());
        assertEquals("hello", text(messages, 0, R.id.row_title));
        // The second row is the missed-call text, and its subtitle starts with "Received".
        assertTrue(text(messages, 1, R.id.row_subtitle).startsWith("Received"));

        // A new sender adds a row at the top while the screen is open, with no reload.
        chat(service, "ct9@localhost", "Cy", "new here");
        assertEquals(3, conversations.getCount());
        assertEquals("Cy", text(conversations, 0, R.id.row_title));

        int[] items = {R.id.action_user_list, R.id.action_swipe_cards, R.id.action_invite_contacts,
                R.id.action_friend_requests, R.id.action_live_talk, R.id.action_my_profile};
        String[] screens = {"eu.pelnemex.conversations.ui.FirebaseContactActivity",
                "eu.pelnemex.conversations.ui.SwipeFirebaseContactSearchableListItemActivity",
                "eu.pelnemex.conversations.ui.InviteContactActivity",
                "eu.pelnemex.conversations.ui.PendingInviteContactActivity",
                "com.quaviro.livetalk.MainActivity", "eu.pelnemex.conversations.ui.MyProfileDetailsActivity"};
        // Each menu item must be handled, so clickMenuItem returns true, and must start the screen
        // at the same index of the screens array, compared by class name.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void badgeCountsReceivedRequestsAndFollowsTheBroadcastAndTheReturn() throws Exception {
        InviteContactActivityTest.signIn(context);
        ContactStore store = ContactStore.getInstance(context);
        // Two of the three contacts carry "1" and the badge shows 2; Sam's "0" is not counted.
        store.addContact("Ann", "ct7@localhost", "1", null);
        store.addContact("Ben", "ct8@localhost", "1", null);
        store.addContact("Sam", "ct9@localhost", "0", null);
        ActivityController<ConversationActivity> home = Robolectric.buildActivity(ConversationActivity.class).setup();
        ConversationActivity activity = home.get();
        ShadowLooper.idleMainLooper();
        assertEquals("2", badge(activity));

        store.addContact("Cat", "ct10@localhost", "1", null);
        // The friendRequestAction broadcast makes the open screen count again, giving 3 after Cat
        // is added.
        context.sendBroadcast(new Intent(ConversationsBaseActivity.friendRequestAction));
        ShadowLooper.idleMainLooper();
        assertEquals("3", badge(activity));

        // While the screen is stopped, Ann is stored again with "3". The return through restart,
        // start and resume counts again: Ben and Cat remain, so 2.
        home.pause().stop();
        store.addContact("Ann", "ct7@localhost", "3", null);
        home.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("2", badge(activity));
    }
}
