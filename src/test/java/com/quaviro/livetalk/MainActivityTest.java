/*
 * Robolectric tests drive the live-talk MainActivity against a local MatchingServer started on the
 * port of the app's matching URL. setUp points Firebase at a temporary JSON file, makes async
 * tasks run inline and clears MainActivity's static fields, so every test starts from the same
 * state. open registers a calling user and token before it builds the screen. press, waiting and
 * idle click buttons and read the resulting state. The tests cover queueing, cancelling, matching,
 * stored reports, token retry, notification intents, an unreachable server and how long the
 * REMOTE_FOUND receiver is held.
 */
package com.quaviro.livetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.backend.matching.server.MatchingServer;
import com.colntok.voicecall.R;
import com.google.firebase.FirebaseApp;
import com.threebytes.callapi.CallService;

import org.junit.After;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new server is made for each test and stopped in tearDown.
     */
    private MatchingServer server;

    @Before
    public void setUp() throws Exception {
        // the default database's flurry_app_id: "key", three digits a character
        File dir = folder.newFolder();
        Files.write(new File(dir, "voicecall-default.example.json").toPath(),
                "{\"flurry_app_id\":\"107101121\"}".getBytes(StandardCharsets.UTF_8));
        // The property names the temporary directory that holds the JSON file, and tearDown clears
        // it so it does not reach other tests.
        System.setProperty("voicecall.firebase.dir", dir.getPath());
        FirebaseApp.initializeApp(app); // the default app, as the manifest's FirebaseInitProvider makes it
        // Async tasks run on the calling thread at once, so the looper idling after a click
        // already sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static state on MainActivity is reset so that one test's flags and ids do not carry into
        // the next.
        MainActivity.flurryAppId = null;
        MainActivity.appSignature = null;
        MainActivity.callStarted = false;
        // The server listens on the port taken from the app's matching API URL, so the screen
        // reaches it without any change to its settings.
        int port = Uri.parse(app.getString(R.string.matching_api_root_url)).getPort();
        server = new MatchingServer(port, 1, new Properties());
    }

    @After
    public void tearDown() {
        // Each setUp starts another server on the same port, so the old one is stopped here.
        server.stop();
        System.clearProperty("voicecall.firebase.dir");
    }

    // the user signed in (the calling SDK registered its id) with a Firebase token, then opens live talk
    private ActivityController<MainActivity> open(String user, String token, Intent intent) {
        CallService.getDefaultInstance().registerForChat(user, user, "M", null, null, null, app, null);
        UserPrefs.saveToken(token, app);
        // setup runs create, start and resume, and idling the main looper afterwards delivers what
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private MainActivity pressStart(String user, String token) {
        MainActivity activity = open(user, token, new Intent()).get();
        return press(activity, R.id.btn_start);
    }

    private static MainActivity press(MainActivity activity, int button) {
        // performClick runs the listener at once, and the idle that follows lets posted work
        // finish before the caller checks the screen.
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The queued state: cancel shown and enabled, start hidden, and the matching text reading
     * exactly "MATCHING...". All four must hold.
     */
    private static boolean waiting(MainActivity activity) {
        View cancel = activity.findViewById(R.id.btn_cancel);
        return cancel.isShown() && cancel.isEnabled() && !activity.findViewById(R.id.btn_start).isShown()
                && "MATCHING...".equals(((TextView) activity.findViewById(R.id.mainMatchingTxt)).getText().toString());
    }

    /**
     * The resting state: start shown, cancel hidden, and the loading layout GONE rather than
     * merely INVISIBLE.
     */
    private static boolean idle(MainActivity activity) {
        return activity.findViewById(R.id.btn_start).isShown() && !activity.findViewById(R.id.btn_cancel).isShown()
                && activity.findViewById(R.id.mainLoadingLayout).getVisibility() == View.GONE;
    }

    @Test
    public void aloneTheUserWaitsAndCancelTakesItOffTheQueue() {
        MainActivity first = pressStart("u1", "t1");
        assertTrue(waiting(first));
        assertTrue(idle(press(first, R.id.btn_cancel)));
        // u1 left the queue, so u2 waits instead of being matched with it
        assertTrue(waiting(pressStart("u2", "t2")));
        // No pair formed in either round, so no call began.
        assertFalse(MainActivity.callStarted);
    }

    @Test
    public void twoUsersWhoPressStartAreMatchedAndTheCallStarts() {
        pressStart("u1", "t1");
        MainActivity second = pressStart("u2", "t2");
        // The calling SDK keeps the call's remote id and session key in the "callapi" preferences,
        // and u2 sees u1, the one already waiting, as its remote.
        SharedPreferences call = app.getSharedPreferences("callapi", Context.MODE_PRIVATE);
        assertEquals("u1", call.getString("call_remote_id", null));
        assertNotNull(call.getString("call_session_key", null));
        assertTrue(MainActivity.callStarted);
        // Once matched, the second screen is back at rest.
        assertTrue(idle(second));
    }

    @Test
    public void aStoredReportIsSentOnResumeAndTheSuspendedUserSeesTheAlert() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("reportedUser", "u2").commit();
        // Resuming sends the report stored in the default preferences and then removes it, which
        // the null check below confirms.
        open("u1", "t1", new Intent()).pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(prefs.getString("reportedUser", null));

        // u2, the reported user, gets the suspension alert instead of a place in the queue, and
        // the screen stays at rest.
        MainActivity reported = pressStart("u2", "t2");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Account Alert", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains("suspended"));
        assertTrue(idle(reported));
    }

    @Test
    public void aFirstStartWithoutATokenRetriesOnceTheTokenArrives() {
        // No token is stored at the press, yet afterwards a token exists and the user is queued
        // without a second press.
        MainActivity activity = pressStart("u1", null);
        assertNotNull(UserPrefs.getToken(app));
        assertTrue(waiting(activity));
    }

    @Test
    public void aNotifyLivetalkIntentShowsItsDialog() {
        ActivityController<MainActivity> controller = open("u1", "t1", new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // newIntent delivers the intent to the open screen. Only this NOTIFY_LIVETALK intent shows
        // a dialog; the plain open before it showed none.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("type", "NOTIFY_LIVETALK")
                .putExtra("title", "Live talk").putExtra("subtitle", "Many people are online now"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live talk", shadowOf(dialog).getTitle().toString());
        assertEquals("Many people are online now", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anUnreachableServerShowsTheConnectionMessageAndLeavingStopsTheCountdown() throws Exception {
        // The server is stopped before the screen opens, so the start request fails and the toast
        // names the connection problem.
        server.stop();
        ActivityController<MainActivity> controller = open("u1", "t1", new Intent());
        MainActivity activity = press(controller.get(), R.id.btn_start);
        assertEquals("Could not reach server, check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(idle(activity));

        // back on the screen the countdown to a new start runs; leaving the screen stops it
        controller.pause().resume();
        TextView text = activity.findViewById(R.id.mainMatchingTxt);
        // Polls up to 60 times at 50 ms, about three seconds, idling the looper each round so the
        // countdown's updates reach the text.
        for (int i = 0; i < 60 && !text.getText().toString().startsWith("Starting in"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.findViewById(R.id.mainLoadingLayout).isShown());
        // Pausing while the countdown runs must bring the screen back to rest and leave
        // startRequested false.
        controller.pause();
        assertTrue(idle(activity));
        assertFalse(activity.startRequested);
    }

    /**
     * Counts the application's registered receivers whose filter has the REMOTE_FOUND action; a
     * second registration without an unregister would count 2.
     */
    private long remoteFoundReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction("com.quaviro.livetalk.REMOTE_FOUND")).count();
    }

    @Test
    public void theRemoteFoundReceiverIsHeldOnlyWhileTheScreenIsResumed() {
        // After a pause and a resume exactly one receiver is held, so resuming does not stack
        // registrations, and pausing removes it.
        ActivityController<MainActivity> controller = open("u1", "t1", new Intent()).pause().resume();
        assertEquals(1, remoteFoundReceivers());
        controller.pause();
        assertEquals(0, remoteFoundReceivers());
    }
}
