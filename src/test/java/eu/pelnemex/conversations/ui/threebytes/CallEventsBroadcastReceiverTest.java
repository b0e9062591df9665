/*
 * Robolectric tests of the path a calling-SDK push takes through the app. Each push is broadcast
 * with action com.threebytes.callapi.EVENT and a "type" extra. The receiver must start
 * CallEventsIntentService, whose onHandleIntent the test then runs itself. Chat messages produced
 * on the way are started as XmppConnectionService intents, which the chat helper runs before
 * reading the conversation's bodies from ContactStore. Setup signs in with "chat.example" as chat
 * server and stores Ann (ct7) as a friend with status "3". The tests cover ringing, declined and
 * missed calls, quiet hours, call responses, invites, chat messages, notification pushes, app
 * updates and live talk.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.colntok.voicecall.R;
import com.quaviro.livetalk.MainActivity;
import com.threebytes.callapi.CallService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.persistence.DatabaseBackend;
import eu.pelnemex.conversations.services.CallUtils;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/** Pushes of the calling SDK as they reach the app: through the receiver into CallEventsIntentService. */
@RunWith(RobolectricTestRunner.class)
public class CallEventsBroadcastReceiverTest {
    /**
     * A chat body on Firebase Storage; the last test treats such a body as a picture.
     */
    private static final String PICTURE = "https://firebasestorage.googleapis.com/v0/b/app/o/p.jpg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Its shadow counts and returns the notifications the service posts.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ContactStore store;

    @Before
    public void signIn() {
        System.setProperty("voicecall.chat.server", "chat.example");
        CallService.getDefaultInstance().registerForChat("42", "Me", "M", null, "S", "k", app, null);
        prefs.edit().putBoolean("has_been_quit", false).commit();
        store = ContactStore.getInstance(app);
        // The friend whose calls ring; the status "3" is the one accepted requests get elsewhere
        // in these tests.
        store.addContact("Ann", "ct7@chat.example", "3", null);
        // invalidRemotes is static and outlives a test, so it is emptied first.
        XmppConnectionService.invalidRemotes.clear();
    }

    @After
    public void stopTimer() {
        // The static call timer would otherwise still run a missed-call task after a test ends;
        // the system property is cleared for the same reason.
        IncomingCallActivity.cancelCallTimer();
        System.clearProperty("voicecall.chat.server");
    }

    /** Broadcasts a push as the SDK does and runs the service the receiver starts. */
    private void push(String type, Object... extras) {
        // setPackage keeps the broadcast to this app; extras come as name and value pairs, Boolean
        // values go in as booleans, and any other value is cast to String.
        Intent push = new Intent("com.threebytes.callapi.EVENT").setPackage(app.getPackageName()).putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) push.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else push.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        // The last started service must be CallEventsIntentService; Robolectric only records the
        // start, so the service is created and its onHandleIntent is called on the test thread.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent service = started.get(started.size() - 1);
        assertEquals(CallEventsIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CallEventsIntentService.class, service).create().get().onHandleIntent(service);
    }

    /** Hands the started chat messages to the chat service; the bodies of the conversation with jid. */
    private List<String> chat(String jid) throws Exception {
        // Drains every started service intent and runs only those for XmppConnectionService, each
        // through one start command, so the messages they carry are written.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(XmppConnectionService.class.getName()))
                Robolectric.buildService(XmppConnectionService.class, i).create().startCommand(0, 1);
        }
        // The conversation is looked up in the first account; if there is none, the list is empty,
        // which the tests read as nothing written.
        Conversation conversation = store.findConversation(store.getAccounts().get(0), Jid.fromString(jid));
        List<String> bodies = new ArrayList<>();
        for (Message m : conversation == null ? new ArrayList<Message>() : conversation.getMessages()) bodies.add(m.getBody());
        return bodies;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found.add(i);
        return found;
    }

    /** An incoming call; the push names the caller by its bare id ("7" for "ct7"). The call screen it opens, or null. */
    private IncomingCallActivity ring(String id, String video) {
        push("INCOMING_CALL", "remoteId", id, "remoteName", "Ann", "appPrefix", "ct", "videoStatus", video);
        // Null when the service started no activity, which is how the tests see that a call did
        // not ring.
        Intent screen = shadowOf(app).getNextStartedActivity();
        return screen == null ? null : Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    }

    private int background(IncomingCallActivity screen, int id) {
        // The resource id the background was created from, which tells the voice icons from the
        // video ones.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void incomingCallFromAFriendOpensTheCallScreen() {
        IncomingCallActivity voice = ring("7", "false");
        // Ringing sets the call status to "Y"; the screen hides its action bar and shows the
        // caller's name.
        assertEquals("Y", CallUtils.getCallStatus(app));
        assertFalse(voice.getSupportActionBar().isShowing());
        assertEquals("Ann", ((TextView) voice.findViewById(R.id.textLabel)).getText().toString());
        assertEquals(R.drawable.ic_accept, background(voice, R.id.imageBtnAccept));
        assertEquals(R.drawable.ic_ignore, background(voice, R.id.imageBtnIgnore));

        // Reset to "N" first, because a status of "Y" makes the next call count as busy, as the
        // next test shows.
        CallUtils.setCallStatus("N", app);
        IncomingCallActivity video = ring("7", "true");
        assertEquals(R.drawable.ic_accept_video, background(video, R.id.imageBtnAccept));
        assertEquals(R.drawable.ic_ignore_video, background(video, R.id.imageBtnIgnore));
    }

    @Test
    public void strangersBlockedBusyAndMutedCallsDoNotRing() throws Exception {
        store.addContact("Cy", "ct9@chat.example", "2", null);
        // ct8 is not stored and ct9 has status "2": neither rings, and ct9's conversation gets no
        // message.
        assertNull(ring("8", "false"));
        assertNull(ring("9", "false"));
        assertTrue(chat("ct9@chat.example").isEmpty());

        // videoCall is static, so it is cleared to get the voice wording of the missed-call
        // message below.
        IncomingCallActivity.videoCall = false;
        CallUtils.setCallStatus("Y", app);
        // A call status of "Y" means busy: no screen, and a "You missed call." message goes into
        // the chat.
        assertNull(ring("7", "false"));
        assertEquals(asList("You missed call."), chat("ct7@chat.example"));

        CallUtils.setCallStatus("N", app);
        store.addContact("Dee", "ct10@chat.example", "3", null);
        // Dee is a friend whose conversation is created directly in the database with its last
        // flag set; her call does not ring either and is logged as missed.
        DatabaseBackend.getInstance(app).createConversation(new Conversation(UUID.randomUUID().toString(),
                store.getAccounts().get(0), Jid.fromString("ct10@chat.example"), "Dee", true));
        assertNull(ring("10", "false"));
        assertEquals(asList("You missed call."), chat("ct10@chat.example"));
    }

    @Test
    public void acceptingStartsTheCallAndIgnoringEndsIt() throws Exception {
        // the ringtone is off in the settings, so the player is never prepared; a device's player refuses stop() then
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // ASSERT makes any call on a player in an invalid state fail the test, so a stop() on the
        // unprepared player would show here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        IncomingCallActivity screen = ring("7", "false");
        // A wake lock is held while ringing and must be released by accepting.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // An entry with time 0 is added to check that accepting removes the caller from
        // invalidRemotes.
        XmppConnectionService.invalidRemotes.put("ct7", new Date(0));
        screen.findViewById(R.id.imageBtnAccept).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(XmppConnectionService.invalidRemotes.containsKey("ct7"));
        assertEquals(asList("You were on call."), chat("ct7@chat.example"));

        CallUtils.setCallStatus("N", app);
        screen = ring("7", "false");
        // Ignoring finishes the screen, sets the status back to "N" and releases the wake lock.
        screen.findViewById(R.id.imageBtnIgnore).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("N", CallUtils.getCallStatus(app));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unansweredCallIsMissedWhenTheTimerRuns() throws Exception {
        IncomingCallActivity screen = ring("7", "true");
        // MissedCallTask is an inner class, so it is created through the screen; its fields come
        // from the statics the ring set, and it runs at once instead of waiting for the timer.
        IncomingCallActivity.MissedCallTask missed = screen.new MissedCallTask();
        missed.remoteName = IncomingCallActivity.remoteName;
        missed.remoteId = IncomingCallActivity.remoteId;
        missed.context = app;
        missed.run();
        assertTrue(screen.isFinishing());
        assertEquals("N", CallUtils.getCallStatus(app));
        // The ring was a video call, so the missed-call message names a video call.
        assertEquals(asList("You missed video call."), chat("ct7@chat.example"));
    }

    @Test
    public void quietHoursKeepTheCallSilent() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ring("7", "false");
        assertTrue(shadowOf(vibrator).isVibrating());

        vibrator.cancel();
        CallUtils.setCallStatus("N", app);
        // now is the milliseconds since midnight UTC; the quiet window runs from one hour before
        // to one hour after it.
        long now = System.currentTimeMillis() % 86400000;
        prefs.edit().putBoolean("enable_quiet_hours", true).putLong("quiet_hours_start", now - 3600000)
                .putLong("quiet_hours_end", now + 3600000).commit();
        // During quiet hours the call screen still opens, but nothing vibrates.
        assertTrue(ring("7", "false") != null);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void callResponseStartsTheCallTheRemoteAnswered() {
        // An unanswered response leaves the status at "N", and an answered one sets "Y".
        push("CALL_RESPONSE", "remoteId", "7", "appPrefix", "ct", "answered", false);
        assertEquals("N", CallUtils.getCallStatus(app));
        push("CALL_RESPONSE", "remoteId", "7", "appPrefix", "ct", "answered", true);
        assertEquals("Y", CallUtils.getCallStatus(app));

        // Both responses broadcast ACTION_STRING_FINISH with their answered flag, and the answered
        // one also carries the bare remote id.
        List<Intent> finish = broadcasts("ACTION_STRING_FINISH");
        assertEquals(2, finish.size());
        assertFalse(finish.get(0).getBooleanExtra("answered", true));
        assertTrue(finish.get(1).getBooleanExtra("answered", false));
        assertEquals("7", finish.get(1).getStringExtra("remoteId"));
    }

    @Test
    public void inviteRequestRecordsTheRequestAndNotifiesOnce() {
        push("INVITE_REQUEST", "remoteId", "8", "remoteJid", "ct8@chat.example", "remoteName", "Bob");
        // The same request arrives twice, but the store holds one received request, and only one
        // notification and one friendRequestAction broadcast follow.
        push("INVITE_REQUEST", "remoteId", "8", "remoteJid", "ct8@chat.example", "remoteName", "Bob");
        assertTrue(store.hasStatus("ct8", "1"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(1, broadcasts(ConversationsBaseActivity.friendRequestAction).size());

        store.addContact("Cy", "ct9@chat.example", "2", null);
        // A request from a blocked contact keeps it blocked and posts no notification.
        push("INVITE_REQUEST", "remoteId", "9", "remoteJid", "ct9@chat.example", "remoteName", "Cy");
        assertTrue(store.isBlocked("ct9"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void inviteAcceptOfASentRequestMakesAFriend() throws Exception {
        // A request sent to Bob is stored first; his acceptance turns it into status "3", posts a
        // notification and writes an acceptance message into the chat.
        store.sendRequest("Bob", "ct8@chat.example", "0", null);
        push("INVITE_ACCEPT", "remoteId", "8", "remoteJid", "ct8@chat.example", "remoteName", "Bob");
        assertTrue(store.hasStatus("ct8", "3"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(asList("Bob accepted your friend request."), chat("ct8@chat.example"));

        // An acceptance from a contact with no sent request stores nothing.
        push("INVITE_ACCEPT", "remoteId", "9", "remoteJid", "ct9@chat.example", "remoteName", "Cy");
        assertFalse(store.hasContact("ct9"));
    }

    @Test
    public void chatMessageReachesTheConversationAndPicturesWaitForFriendship() throws Exception {
        push("CHAT_MESSAGE", "remoteId", "7", "remoteJid", "ct7@chat.example", "remoteName", "Ann", "body", "hi");
        push("CHAT_MESSAGE", "remoteId", "7", "remoteJid", "ct7@chat.example", "remoteName", "Ann", "body", PICTURE);
        push("CHAT_MESSAGE", "remoteId", "8", "remoteJid", "ct8@chat.example", "remoteName", "Bob", "body", PICTURE);
        // A friend's picture body is kept as is, next to the text message.
        assertEquals(asList("hi", PICTURE), chat("ct7@chat.example"));
        // A picture from a stranger becomes a system message, and the stranger is stored with
        // status "1".
        assertEquals(asList("System message: User trying to send picture, accept friend request to receive."),
                chat("ct8@chat.example"));
        assertTrue(store.hasStatus("ct8", "1"));
    }

    @Test
    public void notifyPrefStoresThePreferencesAndNotifies() {
        // "nearby" goes through the Boolean branch of push, so it arrives as a boolean extra.
        push("NOTIFY_PREF", "notifytype", "prefnotify", "nearby", true, "PREFIX_DETAILS", "{\"ct\":\"chat.example\"}",
                "title", "New people", "subtitle", "Say hello", "searchType", "new");
        assertTrue(prefs.getBoolean("nearby", false));
        assertEquals("{\"ct\":\"chat.example\"}", prefs.getString("PREFIX_DETAILS", null));
        // The notification is looked up by the id the service posts it under; its content intent
        // opens FirebaseContactActivity with the push's searchType.
        Notification shown = shadowOf(notifications).getNotification(989898);
        assertEquals("New people", shadowOf(shown).getContentTitle());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("eu.pelnemex.conversations.ui.FirebaseContactActivity", opens.getComponent().getClassName());
        assertEquals("new", opens.getStringExtra("searchType"));
    }

    @Test
    public void appUpdatedMovesThePhoneContactToItsNewId() {
        store.addContact("Mum", "5551234", true, "5551234", null, null);
        push("APP_UPDATED", "phoneNumber", "5551234", "remoteId", "11");
        assertFalse(store.hasContact("5551234"));
        assertTrue(store.hasStatus("ct11@chat.example", "3"));
        assertEquals("Mum", store.getName("ct11"));
    }

    @Test
    public void liveTalkNotifiesAndStartsTheCall() {
        push("NOTIFY_LIVETALK", "title", "Live talk", "subtitle", "Someone is waiting");
        // Live talk pushes notify under their own id, and the notification opens MainActivity.
        Notification shown = shadowOf(notifications).getNotification(888888);
        assertEquals("Live talk", shadowOf(shown).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // callStarted is static, so it is cleared before the LIVETALK push that must set it and
        // broadcast REMOTE_FOUND once.
        MainActivity.callStarted = false;
        push("LIVETALK", "remoteId", "ct7");
        assertTrue(MainActivity.callStarted);
        assertEquals(1, broadcasts("com.quaviro.livetalk.REMOTE_FOUND").size());
    }
}
