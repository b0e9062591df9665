/*
 * Robolectric tests of the card-swipe screen, which shows users read from a database that
 * FirebaseContactActivityTest helpers write under "newff" in a temporary folder. Each test signs
 * in and presets the user's preferences before opening the screen with searchType "new". The like
 * button invites a stranger, and the nope button only drops the card. Liking a stored friend opens
 * the chat. Invites are counted in inviteCount and limited per window ending at inviteResetTime.
 * Other tests page through 41 users, report a user and load a card picture from a local HTTP
 * server.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.colntok.voicecall.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import eu.pelnemex.conversations.ui.threebytes.tindercard.SwipeFlingAdapterView;

@RunWith(RobolectricTestRunner.class)
public class SwipeFirebaseContactSearchableListItemActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private SwipeFirebaseContactSearchableListItemActivity activity;

    @Before
    public void openWithThreeUsers() throws IOException {
        FirebaseContactActivityTest.signIn(context);
        prefs.edit().putString("USER_GENDER", "male").putString("USER_NAME", "Me").putBoolean("user_agreement", true)
                .putString("swipeInfoRight", "Y").putString("swipeInfoLeft", "Y").commit();
        // Three users written in order 1 to 3; the assertions show them topmost first, User 3 down
        // to User 1.
        FirebaseContactActivityTest.writeDatabase(folder.getRoot(), "newff",
                FirebaseContactActivityTest.users("User", 1, 3, "IN"));
        // User 1 is stored with status "3", so liking that card opens the chat instead of
        // inviting.
        ContactStore.getInstance(context).addContact("User 1", "ct1@localhost", "3", null);
        activity = Robolectric.buildActivity(SwipeFirebaseContactSearchableListItemActivity.class,
                new Intent(context, SwipeFirebaseContactSearchableListItemActivity.class).putExtra("searchType", "new"))
                .setup().get();
        ShadowLooper.idleMainLooper();
    }

    private SwipeFlingAdapterView cards() {
        // The fling adapter view; its selected view is always the top card.
        return activity.findViewById(R.id.frame);
    }

    private String topName() {
        return ((TextView) cards().getSelectedView().findViewById(R.id.bookText)).getText().toString();
    }

    /** Presses a button of the top card and lets the card fly off. */
    private void press(int button) {
        cards().getSelectedView().findViewById(button).performClick();
        // One second of main-looper time lets the card fly off, so the next card is selected
        // before the test reads it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void rightSwipeInvitesAStrangerLeftSwipeOnlyDropsRightSwipeOnAFriendOpensTheChat() throws Exception {
        ContactStore store = ContactStore.getInstance(context);
        assertEquals("User 3", topName());
        // A like on a stranger stores status "0", marks the roster contact as request sent and
        // counts one invite.
        press(R.id.likeButton);
        assertTrue(store.hasStatus("ct3@localhost", "0"));
        assertTrue(activity.xmppService.getAccounts().get(0).getRoster().getContact(Jid.fromString("ct3@localhost")).isRequestSent());
        assertEquals(1, prefs.getInt("inviteCount", 0));

        assertEquals("User 2", topName());
        // A nope stores nothing and leaves the count at 1.
        press(R.id.nopeButton);
        assertFalse(store.isStored("ct2@localhost"));
        assertEquals(1, prefs.getInt("inviteCount", 0));

        assertEquals("User 1", topName());
        // Liking a friend starts ConversationActivity and finishes the swipe screen, with no new
        // request.
        press(R.id.likeButton);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(store.hasStatus("ct1@localhost", "0"));
    }

    @Test
    public void theInviteLimitRefusesTheNextInviteWithTheTimeLeft() {
        ContactStore store = ContactStore.getInstance(context);
        // The reset lies 150 minutes plus 30 seconds ahead, so the message reads 2 hr(s) 30
        // min(s); the extra 30 seconds keep the time spent on the test from rounding it down to 29
        // min(s).
        long reset = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(150) + 30000;
        // A count of 20 has reached the limit without a Facebook id, so the next like is refused.
        prefs.edit().putInt("inviteCount", 20).putLong("inviteResetTime", reset).commit();
        press(R.id.likeButton);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(
                "You can send 20 invites in 6hrs. Start inviting again in 2 hr(s) 30 min(s)."));
        // A refused invite stores nothing and keeps the same card on top.
        assertFalse(store.isStored("ct3@localhost"));
        assertEquals("User 3", topName());

        // a Facebook id raises the limit to 100
        prefs.edit().putString("USER_FB_ID", "fb9000").commit();
        // With the id the limit is 100, so the same count of 20 lets User 3 through.
        press(R.id.likeButton);
        assertTrue(store.hasStatus("ct3@localhost", "0"));
        // At 100 the higher limit is reached as well, and User 2 stays on top.
        prefs.edit().putInt("inviteCount", 100).commit();
        press(R.id.likeButton);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("You can send 100 invites in 6hrs."));
        assertFalse(store.isStored("ct2@localhost"));
        assertEquals("User 2", topName());

        // once the six hours are over the invite opens a new window
        prefs.edit().putLong("inviteResetTime", System.currentTimeMillis() - 1).commit();
        press(R.id.likeButton);
        assertTrue(store.hasStatus("ct2@localhost", "0"));
        assertEquals(1, prefs.getInt("inviteCount", 0));
    }

    @Test
    public void aPictureWithoutAnAccountLoadsTheOlderPageOnceAllCardsAreSwiped() throws IOException {
        // The account id and server are removed, and only DEFAULT_PICTURE is set.
        prefs.edit().remove("USER_ID").remove("XMPP_SERVER").putString("DEFAULT_PICTURE", "me.png").commit();
        FirebaseContactActivityTest.writeDatabase(folder.getRoot(), "newff",
                FirebaseContactActivityTest.users("User", 1, 41, "IN"));
        // Reopened because the screen built in setUp read the three-user database.
        activity = Robolectric.buildActivity(SwipeFirebaseContactSearchableListItemActivity.class,
                new Intent(context, SwipeFirebaseContactSearchableListItemActivity.class).putExtra("searchType", "new"))
                .setup().get();
        ShadowLooper.idleMainLooper();
        View closeAd = activity.findViewById(R.id.ad_cancel), loadMore = activity.findViewById(R.id.loadMoreUsers);
        // Cards are swiped in order from User 41; the load-more button must be visible when only
        // User 1 is left, and pressing it brings that user.
        for (int n = 41; n >= 1; n--) {
            if (n == 1) {
                assertEquals(View.VISIBLE, loadMore.getVisibility());
                loadMore.performClick();
            }
            // an ad shown in place of the cards goes with its close button
            if (closeAd.getVisibility() == View.VISIBLE)
                closeAd.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("User " + n, topName());
            // The last card is not swiped, so the loop ends with User 1 on top.
            if (n > 1)
                press(R.id.nopeButton);
        }
    }

    @Test
    public void reportingRecordsStatusTwoAndReportsOnce() {
        // Two rounds with reportedUser cleared before each: both toast "Reported." and keep status
        // "2", but only the first writes "ct3" back, so the second leaves it null.
        for (int time = 0; time < 2; time++) {
            prefs.edit().remove("reportedUser").commit();
            cards().getSelectedView().findViewById(R.id.reportUser).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("Reported.", ShadowToast.getTextOfLatestToast());
            assertTrue(ContactStore.getInstance(context).hasStatus("ct3@localhost", "2"));
            assertEquals(time == 0 ? "ct3" : null, prefs.getString("reportedUser", null));
        }
    }

    /** Waits until Glide has put a loaded picture into the view (faded in over the placeholder or not). */
    private static void awaitPicture(ImageView view) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // Glide's posted callbacks run.
        for (int i = 0; i < 100 && !(shown(view) instanceof GlideDrawable); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shown(view) instanceof GlideDrawable);
    }

    private static Drawable shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A cross-fade wraps the picture in a TransitionDrawable whose layer 1 is the new picture,
        // so that layer is returned instead of the wrapper.
        return drawable instanceof TransitionDrawable ? ((TransitionDrawable) drawable).getDrawable(1) : drawable;
    }

    @Test
    public void theCardAndTheProfileItOpensShowTheRecordsPicture() throws Exception {
        // The server's handler threads append while the test thread reads, so a concurrent list is
        // used.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which the record's URL then uses.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Any decodable image does: a 7 by 5 PNG is served for every path.
            ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // A single user whose pc field points at the local server.
            FirebaseContactActivityTest.writeDatabase(folder.getRoot(), "newff", "\"-K4\":{\"id\":\"ct4\",\"name\":\"Dee\","
                    + "\"pc\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/ct4.png\",\"ge\":\"IN\"}");
            activity = Robolectric.buildActivity(SwipeFirebaseContactSearchableListItemActivity.class,
                    new Intent(context, SwipeFirebaseContactSearchableListItemActivity.class).putExtra("searchType", "new"))
                    .setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals("Dee", topName());
            awaitPicture(cards().getSelectedView().findViewById(R.id.cardImage));
            // Showing the card fetches the picture once.
            assertEquals(Arrays.asList("/ct4.png"), asked);

            cards().getSelectedView().findViewById(R.id.moreUserInfo).performClick();
            // The profile is built from the intent the info button started, and it asks the server
            // for the same path a second time.
            MyProfileDetailsActivity profile = Robolectric.buildActivity(MyProfileDetailsActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            awaitPicture(profile.findViewById(R.id.profile_picture));
            assertEquals(Arrays.asList("/ct4.png", "/ct4.png"), asked);
        } finally {
            // Stopped in finally so the server ends even when an assertion fails.
            server.stop(0);
        }
    }
}
