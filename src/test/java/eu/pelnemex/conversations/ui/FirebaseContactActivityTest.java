/*
 * Robolectric tests for FirebaseContactActivity, the users list, which reads a JSON database file
 * in a temporary folder; the folder and the users-list app id and key are passed as system
 * properties. writeDatabase nests path segments into that JSON, and users fills a path with
 * numbered users whose keys sort by age. signIn binds the connection service, rows reads back what
 * the list shows while checking each row's view, and await polls the main looper for changes
 * posted from other threads. The tests cover paging, the gender filter, the nearby and country
 * paths, a snackbar for users added while scrolled down, and updates after the screen comes back.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.colntok.voicecall.R;
import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.pelnemex.conversations.entities.ContactItem;
import eu.pelnemex.conversations.services.XmppConnectionService;

@RunWith(RobolectricTestRunner.class)
public class FirebaseContactActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The users-list database, at the URL both screens fall back to, with the given paths. */
    static void writeDatabase(File dir, String... pathsAndUsers) throws IOException {
        System.setProperty("voicecall.firebase.dir", dir.getPath());
        System.setProperty("voicecall.remoteconfig.users_list_db_appid", "1:100000000000:android:1");
        System.setProperty("voicecall.remoteconfig.users_list_db_apikey", "users-list-key");
        StringBuilder json = new StringBuilder("{");
        // Arguments come in pairs of path and users JSON, so their count must be even.
        for (int i = 0; i < pathsAndUsers.length; i += 2) {
            // "nearbyfm/country/IN" is nested as the database holds it
            String[] segments = pathsAndUsers[i].split("/");
            // Each segment opens one object and the loop below closes one brace per segment, so
            // "a/b" with X gives "a":{"b":{X}}.
            for (String segment : segments)
                json.append('"').append(segment).append("\":{");
            json.append(pathsAndUsers[i + 1]);
            for (String ignored : segments)
                json.append('}');
            // A comma goes between pairs, none after the last.
            json.append(i + 2 < pathsAndUsers.length ? "," : "");
        }
        // Tests that rewrite this same file while a screen is open use it to add users.
        try (FileWriter out = new FileWriter(new File(dir, "users-db.example.json"))) {
            out.write(json.append('}').toString());
        }
    }

    /** Users n..m under push ids of the minute they were seen, so key order is age order; ge is their place. */
    static String users(String name, int from, int to, String ge) {
        StringBuilder json = new StringBuilder();
        // User n gets id "ctn", name "name n", empty fbId and pc, and the given ge, under a key
        // for n minutes after a fixed base time. For example, users("Man", 3, 3, "FR") gives one
        // user ct3 named "Man 3".
        for (int n = from; n <= to; n++)
            json.append(n > from ? "," : "").append("\"").append(pushId(1700000000000L + n * 60000L))
                    .append("\":{\"id\":\"ct").append(n).append("\",\"name\":\"").append(name).append(' ').append(n)
                    .append("\",\"fbId\":\"\",\"pc\":\"\",\"ge\":\"").append(ge).append("\"}");
        return json.toString();
    }

    /**
     * Writes ms as eight base-64 digits, least significant at position 7, then keeps the fixed
     * twelve letters for a 20-character key. 64^8 = 2^48, about 2.8e14, which holds times near
     * 1.7e12. The alphabet runs in ascending character order, so a later time gives a key that
     * sorts later.
     */
    private static String pushId(long ms) {
        char[] id = "00000000abcdefghijkl".toCharArray();
        for (int i = 7; i >= 0; i--, ms /= 64)
            id[i] = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz".charAt((int) (ms % 64));
        return new String(id);
    }

    /** Signs in as ct9000@localhost; the screens bind the connection service the app runs. */
    static void signIn(Context context) {
        CallService.getDefaultInstance().registerForChat("9000", "Me", "male", null, "s", "k", context, null);
        // Any bindService for XmppConnectionService gets the binder of this freshly set-up
        // service.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, XmppConnectionService.class),
                Robolectric.setupService(XmppConnectionService.class).onBind(null));
    }

    @Before
    public void signIn() {
        signIn(context);
        // The paths the tests write fit this user: newff shows by default, and nearby reads
        // nearbyfm/country/IN.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("USER_GENDER", "male")
                .putString("USER_FB_ID", "fb9000").putString("COUNTRY_CODE", "IN").commit();
    }

    private FirebaseContactActivity open(String searchType) {
        FirebaseContactActivity activity = Robolectric.buildActivity(FirebaseContactActivity.class,
                new Intent(context, FirebaseContactActivity.class).putExtra("searchType", searchType)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The names the list shows, ad rows as "ad" when their ad view is in place. */
    private static List<String> rows(FirebaseContactActivity activity) {
        ListView list = activity.findViewById(R.id.choose_contact_list);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = ((ContactItem) adapter.getItem(i)).getDisplayName();
            // Ad rows carry the FB_NATIVE_AD prefix. Each must show its placeholder, visible with
            // exactly one child, before it counts as "ad".
            if (name.startsWith("FB_NATIVE_AD")) {
                FrameLayout ad = adapter.getView(i, null, list).findViewById(R.id.fl_adplaceholder);
                assertTrue(ad.getVisibility() == View.VISIBLE && ad.getChildCount() == 1);
                name = "ad";
            } else {
                // Every other row must display the same name that the adapter's item holds.
                assertEquals(name, ((TextView) adapter.getView(i, null, list).findViewById(R.id.contact_display_name)).getText().toString());
            }
            names.add(name);
        }
        return names;
    }

    /** Lets the main looper take what other threads (the database's watcher, a screen's own) post, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 20 ms, about two seconds. If done never holds it returns
        // quietly and leaves the failure to the caller's asserts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsTheNewestFortyNewestFirstAndLoadsOlderPagesFromTheOldestKey() throws IOException {
        writeDatabase(folder.getRoot(), "newff", users("User", 1, 45, "IN"));
        // 45 users with a page of 40: the first page shows users 45 down to 6, newest first.
        FirebaseContactActivity activity = open("new");

        List<String> shown = rows(activity);
        assertTrue(shown.contains("ad"));
        List<String> expected = new ArrayList<>();
        for (int n = 45; n >= 6; n--)
            expected.add("User " + n);
        List<String> users = new ArrayList<>(shown);
        // removeAll drops every "ad" entry, wherever the ads were placed.
        users.removeAll(Arrays.asList("ad"));
        assertEquals(expected, users);

        // a full first page: "Load more" shows at the end of the list
        ListView list = activity.findViewById(R.id.choose_contact_list);
        // Selecting the last row stands for scrolling to the end, which is when Load more appears.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        Button loadMore = activity.findViewById(R.id.loadMoreUsers);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        ShadowLooper.idleMainLooper();
        users = rows(activity);
        users.removeAll(Arrays.asList("ad"));
        // The older page adds users 5 to 1 after user 6, newest first, with no repeats.
        expected.addAll(Arrays.asList("User 5", "User 4", "User 3", "User 2", "User 1"));
        assertEquals(expected, users);
    }

    @Test
    public void aPictureWithoutAnAccountLoadsTheOlderPage() throws IOException {
        // Without USER_ID, XMPP_SERVER and USER_FB_ID, but with a default picture, loading the
        // older page must still work.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("USER_ID").remove("XMPP_SERVER")
                .remove("USER_FB_ID").putString("DEFAULT_PICTURE", "me.png").commit();
        writeDatabase(folder.getRoot(), "newff", users("User", 1, 41, "IN"));
        FirebaseContactActivity activity = open("new");
        ListView list = activity.findViewById(R.id.choose_contact_list);
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.loadMoreUsers).performClick();
        ShadowLooper.idleMainLooper();
        List<String> users = rows(activity);
        users.removeAll(Arrays.asList("ad"));
        // With 41 users the first page ends at user 2 in position 39, and Load more puts user 1 in
        // position 40.
        assertEquals(Arrays.asList("User 2", "User 1"), users.subList(39, 41));
    }

    @Test
    public void genderFilterAndCountryPickTheirPathsAndAnEmptyPathSaysSo() throws IOException {
        // Three paths: women in newff, a man in newfm, and one nearby user under
        // nearbyfm/country/IN whose ge holds a city.
        writeDatabase(folder.getRoot(), "newff", users("Woman", 1, 2, "IN"),
                "newfm", users("Man", 3, 3, "FR"), "nearbyfm/country/IN", users("Near", 4, 4, "Pune"));
        FirebaseContactActivity activity = open("new");
        // Only the two women are listed, newest first, with no ad row among so few.
        assertEquals(Arrays.asList("Woman 2", "Woman 1"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.action_filters);
        // Filter choice 1 switches the list to the newfm users.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Man 3"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.action_nearby_contacts);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Near 4"), rows(activity));
        ListView list = activity.findViewById(R.id.choose_contact_list);
        // Nearby rows show ge as the location, here Pune.
        assertEquals("Pune", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_location)).getText().toString());

        activity.findViewById(R.id.fablocation).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        // The country item is found by FR's index in the country_code array, so the array's order
        // does not matter. FR has no nearby path, so the list empties and the empty view says so.
        shadowOf(countries).clickOnItem(Arrays.asList(context.getResources().getStringArray(R.array.country_code)).indexOf("FR"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(activity).size());
        assertEquals("Users not found for selected country.", ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void aUserAddedWhileScrolledDownWaitsBehindTheSnackbar() throws Exception {
        writeDatabase(folder.getRoot(), "newff", users("User", 1, 45, "IN"));
        FirebaseContactActivity activity = open("new");
        ListView list = activity.findViewById(R.id.choose_contact_list);
        // Scrolled away from the top, so a newly added user is held back.
        list.setSelection(10);
        ShadowLooper.idleMainLooper();

        // User 46 is newer than every other user, so it belongs at the top once shown.
        writeDatabase(folder.getRoot(), "newff", users("User", 1, 46, "IN"));
        View snackbar = activity.findViewById(R.id.snackbar);
        await(() -> snackbar.getVisibility() == View.VISIBLE);
        TextView message = activity.findViewById(R.id.snackbar_message);
        assertEquals(View.VISIBLE, snackbar.getVisibility());
        assertEquals("New entries! touch to see them", message.getText().toString());
        // Until the snackbar is tapped, the top row is still User 45.
        assertEquals("User 45", rows(activity).get(0));
        message.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("User 46", "User 45"), rows(activity).subList(0, 2));
    }

    @Test
    public void aScreenThatWasLeftAndComesBackStillReceivesNewUsers() throws Exception {
        writeDatabase(folder.getRoot(), "newff", users("User", 1, 3, "IN"));
        ActivityController<FirebaseContactActivity> screen = Robolectric.buildActivity(FirebaseContactActivity.class,
                new Intent(context, FirebaseContactActivity.class).putExtra("searchType", "new")).setup();
        ShadowLooper.idleMainLooper();
        // A full leave-and-return cycle; the 300 ms sleep gives the database's watcher time before
        // the file changes.
        screen.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);

        writeDatabase(folder.getRoot(), "newff", users("User", 1, 4, "IN"));
        // The change arrives from another thread, so the looper is polled until User 4 appears.
        await(() -> rows(screen.get()).contains("User 4"));
        assertEquals(Arrays.asList("User 4", "User 3", "User 2", "User 1"), rows(screen.get()));
    }
}
