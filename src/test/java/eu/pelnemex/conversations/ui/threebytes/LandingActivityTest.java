/*
 * Robolectric tests of the sign-in paths that start from LandingActivity: guest, phone via Account
 * Kit with an SMS registration fallback, Facebook, the agreement dialog, referral invites, the
 * shortcut for users already registered, the import of an old contact database, and name
 * validation. Every test shares the app's default SharedPreferences, the user id held by
 * CallService's default instance, and the system property voicecall.signin.file, which signInFile
 * points at a JSON file and clearSignInFile removes after each test. The helpers chain into
 * end-to-end flows: launch builds the screen, basicInfo fills its dialog, answer runs a screen
 * started for a result and feeds its result back, and lastStartedActivity reports where the flow
 * went.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.colntok.voicecall.R;
import com.facebook.internal.CallbackManagerImpl;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
    /**
     * TemporaryFolder deletes the files it hands out after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed this store before launching and check it afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void clearSignInFile() {
        // Without this, a later test that never calls signInFile would still see the previous
        // test's file path.
        System.clearProperty("voicecall.signin.file");
    }

    private void signInFile(String json) throws Exception {
        File file = folder.newFile();
        // Single quotes become double quotes so JSON can be written inline in Java strings, e.g.
        // {'id': 'ak7'} becomes {"id": "ak7"}; an apostrophe inside a value would be turned into a
        // quote as well.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(UTF_8));
        System.setProperty("voicecall.signin.file", file.getPath());
    }

    /** LandingActivity as the launcher starts it, on a device with a Google account unless told otherwise. */
    private LandingActivity launch(boolean googleAccount) {
        if (googleAccount) {
            // The account has type com.google; with googleAccount false none is added.
            shadowOf(AccountManager.get(app)).addAccount(new Account("anna.maria@gmail.com", "com.google"));
        }
        // setup drives the activity through create, start and resume, so anything it does at start
        // has happened on return.
        return Robolectric.buildActivity(LandingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Runs the screen that the activity started for a result and hands its result back. */
    @SuppressWarnings("unchecked")
    private Activity answer(Activity from, int requestCode) throws Exception {
        // Takes the oldest activity started for a result and checks it came from the expected
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        // The screen runs with the very intent it was started with, then the looper is idled so it
        // can set its result.
        Activity shown = Robolectric.buildActivity(screen, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // receiveResult delivers the screen's result code and intent to the starter, and the
        // second idle lets the starter's follow-up work run.
        shadowOf(from).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        ShadowLooper.idleMainLooper();
        return shown;
    }

    private String lastStartedActivity() {
        // Takes the next started activity.
        Intent last = shadowOf(app).getNextStartedActivity();
        // Dropping the rest means the next call reports only activities started after this one.
        shadowOf(app).clearNextStartedActivities();
        // Explicit intents give their class name and implicit ones their action, e.g. an
        // ACTION_ADD_ACCOUNT intent yields that action string; null means nothing was started.
        return last == null ? null : last.getComponent() != null ? last.getComponent().getClassName() : last.getAction();
    }

    /** Fills the basic info dialog and presses Done; returns the dialog. */
    private AlertDialog basicInfo(String name, int genderButton) {
        // Works on the most recent alert dialog; a genderButton of 0 leaves the gender untouched.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.profile_myname_edittext)).setText(name);
        if (genderButton != 0) {
            ((RadioButton) dialog.findViewById(genderButton)).setChecked(true);
        }
        // A rejected input keeps the dialog open, so the same dialog can be filled again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void withoutGoogleAccountTheButtonsStayHidden() {
        LandingActivity landing = launch(false);
        for (int id : new int[]{R.id.phone_number_button, R.id.connect_facebook_button, R.id.continue_guest_button, R.id.invite_notifcation_button}) {
            assertEquals(View.GONE, landing.findViewById(id).getVisibility());
        }
        // Without a Google account the screen sends the user to the system's add-account settings.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, lastStartedActivity());
    }

    @Test
    public void guestSignInChecksTheDialogAndRegistersThroughCallService() {
        // The agreement is pre-accepted so the button click leads straight to the basic info
        // dialog.
        prefs.edit().putBoolean("user_agreement", true).commit();
        LandingActivity landing = launch(true);
        landing.findViewById(R.id.continue_guest_button).performClick();

        // A valid name with no gender is refused first.
        AlertDialog dialog = basicInfo("Anna Maria", 0);
        assertEquals("Select gender", ShadowToast.getTextOfLatestToast());
        // With a gender but the name "asdf", the dialog stays open and no name is saved.
        basicInfo("asdf", R.id.radioFemale);
        assertTrue(dialog.isShowing());
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("USER_NAME", null));

        basicInfo("Anna Maria", R.id.radioFemale);
        assertFalse(dialog.isShowing());
        assertEquals("Anna Maria", prefs.getString("USER_NAME", null));
        assertEquals("female", prefs.getString("USER_GENDER", null));
        // The user id is the name lower-cased without its space: "Anna Maria" becomes "annamaria".
        assertEquals("annamaria", CallService.getDefaultInstance().getUserId(app));
        assertEquals(ConversationActivity.class.getName(), lastStartedActivity());
    }

    @Test
    public void phoneSignInThroughAccountKitRegistersTheLast10Digits() throws Exception {
        prefs.edit().putBoolean("user_agreement", true).commit();
        // The Account Kit phone number has 11 digits; only the last 10, "9876543210", are expected
        // as the user id.
        signInFile("{'accountkit': {'id': 'ak7', 'phone_number': '09876543210'}}");
        LandingActivity landing = launch(true);
        landing.findViewById(R.id.phone_number_button).performClick();
        basicInfo("Anna Maria", R.id.radioFemale);
        // Request code 2 is the Account Kit login screen started after the basic info dialog.
        answer(landing, 2);

        assertEquals("9876543210", CallService.getDefaultInstance().getUserId(app));
        assertEquals(ConversationActivity.class.getName(), lastStartedActivity());
    }

    /** Phone sign-in whose Account Kit login fails: the registration screen it starts. */
    private ShadowActivity.IntentForResult phoneSignInFails(LandingActivity landing) throws Exception {
        landing.findViewById(R.id.phone_number_button).performClick();
        basicInfo("Anna Maria", R.id.radioMale);
        answer(landing, 2);
        return shadowOf(landing).getNextStartedActivityForResult();
    }

    @Test
    public void whenAccountKitFailsAnSmsWithTheSentCodeCompletesRegistration() throws Exception {
        prefs.edit().putBoolean("user_agreement", true).commit();
        LandingActivity landing = launch(true);
        ShadowActivity.IntentForResult started = phoneSignInFails(landing);
        assertEquals(1, started.requestCode);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        ((EditText) registration.findViewById(R.id.txtMobile)).setText("9876543210");
        registration.findViewById(R.id.btnRegister).performClick();
        // Registering sends an SMS to the number typed in, and its text is what must come back.
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9876543210", sms.getDestinationAddress());

        // Simulates that very text arriving from 919876543210, the same number with country code
        // 91, as a one-PDU SMS_RECEIVED broadcast.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("919876543210", sms.getText())}));
        ShadowLooper.idleMainLooper();
        // The receiver starts VerifyMSGIntentService; the test runs that service on the started
        // intent synchronously.
        Robolectric.buildIntentService(VerifyMSGIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
        ShadowLooper.idleMainLooper();

        assertTrue(registration.isFinishing());
        assertEquals("9876543210", shadowOf(registration).getResultIntent().getStringExtra("userId"));
        assertEquals("9876543210", CallService.getDefaultInstance().getUserId(app));
        // Passing the registration result back makes the landing screen move on to the
        // conversations.
        shadowOf(landing).receiveResult(started.intent, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertEquals(ConversationActivity.class.getName(), lastStartedActivity());
    }

    @Test
    public void whenNoSmsComesTheTimeoutAcceptsTheDevicesOwnNumber() throws Exception {
        prefs.edit().putBoolean("user_agreement", true).commit();
        LandingActivity landing = launch(true);
        ShadowActivity.IntentForResult started = phoneSignInFails(landing);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        // An empty inbox cursor means the timeout finds no reply.
        shadowOf(registration.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), new RoboCursor());
        // The device's own line number matches the typed one, so the timeout accepts it;
        // "+919876543210" ends as user id "9876543210".
        shadowOf((TelephonyManager) registration.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+919876543210");
        ((EditText) registration.findViewById(R.id.txtMobile)).setText("+919876543210");
        registration.findViewById(R.id.btnRegister).performClick();
        // The timeout task is run at once instead of waiting for its delay.
        registration.timeoutTask.run();

        assertTrue(registration.isFinishing());
        shadowOf(landing).receiveResult(started.intent, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertEquals("9876543210", CallService.getDefaultInstance().getUserId(app));
        assertEquals(ConversationActivity.class.getName(), lastStartedActivity());
    }

    @Test
    public void eachTimeoutLetsTheUserRetryAndOnlyTheSmsOfARetryVerifies() throws Exception {
        prefs.edit().putBoolean("user_agreement", true).commit();
        LandingActivity landing = launch(true);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, phoneSignInFails(landing).intent).setup().get();
        ((EditText) registration.findViewById(R.id.txtMobile)).setText("9876543210");
        View register = registration.findViewById(R.id.btnRegister);
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // Four rounds: each click sends an SMS and disables the button, and each timeout with an
        // empty inbox must enable it again, as the check at the top of the next round shows.
        for (int i = 0; i < 4; i++) {
            assertTrue(register.isEnabled() && register.isClickable() && registration.findViewById(R.id.txtMobile).isEnabled());
            // Clearing first proves that each round's click sent a new message.
            sms.clearLastSentTextMessageParams();
            register.performClick();
            assertEquals("9876543210", sms.getLastSentTextMessageParams().getDestinationAddress());
            assertFalse(register.isEnabled());
            shadowOf(registration.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), new RoboCursor());
            registration.timeoutTask.run();
        }
        // Four timeouts neither finish the screen nor register anyone.
        assertFalse(registration.isFinishing());
        assertNull(CallService.getDefaultInstance().getUserId(app));

        // A fifth attempt sends a fresh SMS, and echoing its text back completes verification.
        register.performClick();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("919876543210", sms.getLastSentTextMessageParams().getText())}));
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(VerifyMSGIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals("9876543210", shadowOf(registration).getResultIntent().getStringExtra("userId"));
    }

    @Test
    public void aDeclinedAgreementIsAskedAgainOnTheNextSignIn() {
        LandingActivity landing = launch(true);
        // Declining twice shows the refusal is not stored as acceptance and the dialog appears
        // again.
        for (int i = 0; i < 2; i++) {
            landing.findViewById(R.id.phone_number_button).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.agreement_title), shadowOf(agreement).getTitle().toString());
            agreement.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(prefs.getBoolean("user_agreement", false));
        }
    }

    @Test
    public void aReferredUserSeesTheReferrerAndIsAskedToLogIn() throws Exception {
        // Seeds the referrer the way InstallReferrerReceiver stores it.
        prefs.edit().putBoolean("user_agreement", true).putString("referrer", "ct4711").commit();
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        // The service's binder is returned for bindService so InviteContactActivity can connect to
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppConnectionService.class), service.onBind(null));
        launch(true).findViewById(R.id.invite_notifcation_button).performClick();
        InviteContactActivity invite = Robolectric.buildActivity(InviteContactActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        // The referrer shows up as the only list item, with the referrer string as its display
        // name.
        assertEquals(1, invite.getListItems().size());
        assertEquals("ct4711", invite.getListItems().get(0).getDisplayName());
        invite.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(invite).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), login.getComponent().getClassName());
        // The extra name is spelled as the code under test expects.
        assertTrue(login.getBooleanExtra("fourceFBLogin", false));
    }

    /** A 3GPP SMS-DELIVER PDU from an international number, text in UCS-2. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // This is the count of digits, not of bytes.
        pdu.write(from.length());
        pdu.write(0x91);
        // Digits are packed two per byte, low nibble first: "91" becomes 0x19, so "919876543210"
        // gives 0x19 0x89 0x67 0x45 0x23 0x01; an odd number of digits would make charAt(i + 1)
        // throw.
        for (int i = 0; i < from.length(); i += 2) {
            pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        byte[] head = {0, 8, 0x62, 0x21, 0x61, 0x32, 0, 0, 0};
        // UCS-2 text is written as UTF-16BE, two bytes per character, so "ab" gives 4 bytes.
        byte[] body = text.getBytes(UTF_16BE);
        pdu.write(head, 0, head.length);
        // The length goes in one byte, so the text must encode to at most 255 bytes.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    @Test
    public void facebookSignInStoresTheProfileAndSyncsTheFriends() throws Exception {
        prefs.edit().putBoolean("user_agreement", true).commit();
        // One friend has a picture URL and one is a silhouette with none; both must still become
        // contacts.
        signInFile("{'facebook': {'id': 'fb1', 'name': 'Bo Larsen', 'first_name': 'Bo', 'gender': 'male', 'friends': ["
                + "{'id': 'fb2', 'name': 'Cara', 'updated_time': '2026-12-01T10:00:00+0000', 'picture': {'data': {'is_silhouette': false, 'url': 'http://127.0.0.1/c.png'}}},"
                + "{'id': 'fb3', 'name': 'Dag', 'updated_time': '2026-12-02T10:00:00+0000', 'picture': {'data': {'is_silhouette': true}}}]}}");
        LandingActivity landing = launch(true);
        landing.findViewById(R.id.connect_facebook_button).performClick();
        // The Facebook login screen is answered under the request code of the Facebook SDK's
        // callback manager.
        answer(landing, CallbackManagerImpl.LOGIN_REQUEST_CODE);

        assertEquals("Bo Larsen", prefs.getString("USER_NAME", null));
        assertEquals("male", prefs.getString("USER_GENDER", null));
        assertEquals("fb1", prefs.getString("USER_FB_ID", null));
        // For Facebook sign-in the Facebook id becomes the user id.
        assertEquals("fb1", CallService.getDefaultInstance().getUserId(app));
        ContactStore store = ContactStore.getInstance(app);
        assertTrue(store.hasContact("fb2") && store.hasContact("fb3"));
        assertEquals(ConversationActivity.class.getName(), lastStartedActivity());
    }

    @Test
    public void aRegisteredUserGoesStraightOnUnlessNameOrGenderIsMissing() {
        prefs.edit().putString("USER_ID", "ct5").putString("USER_NAME", "Anna").putString("USER_GENDER", "female")
                .putBoolean("user_agreement", true).commit();
        // With id, name, gender and agreement stored, the screen finishes at once, moves on to the
        // conversations, and writes has_been_quit false (the default of true shows the value was
        // written).
        assertTrue(launch(true).isFinishing());
        assertEquals(ConversationActivity.class.getName(), lastStartedActivity());
        assertFalse(prefs.getBoolean("has_been_quit", true));

        // Without a gender the screen stays open, shows its dialog and starts nothing.
        prefs.edit().remove("USER_GENDER").commit();
        assertFalse(launch(true).isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(lastStartedActivity());
    }

    @Test
    public void oldFriendsAreImportedAndTheOldDatabaseDeleted() {
        // The old contactlist table has three columns; the third holds 1 for Dan and 0 for Eve.
        SQLiteDatabase db = new ContactListDatabaseHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO contactlist VALUES (?, ?, ?)", new Object[]{"Dan", "+1 (555) 123-4567", 1});
        db.execSQL("INSERT INTO contactlist VALUES (?, ?, ?)", new Object[]{"Eve", "555 000 1111", 0});
        db.close();
        prefs.edit().putBoolean("isRegisteredWithUs", true).commit();
        launch(true);

        ContactStore store = ContactStore.getInstance(app);
        // Dan's "+1 (555) 123-4567" is imported as its last ten digits, "5551234567"; Eve, flagged
        // 0, is not imported.
        assertTrue(store.hasContact("5551234567"));
        assertFalse(store.hasContact("5550001111"));
        // After the import the old database file callhistory.db is gone.
        assertFalse(app.getDatabasePath("callhistory.db").exists());
    }

    @Test
    public void validateNameRules() {
        // validateName returns null for an acceptable name, else the message for the rule it
        // breaks.
        assertNull(LandingActivity.validateName("Anna Maria"));
        assertEquals("Enter valid name", LandingActivity.validateName(""));
        assertEquals("Enter valid name", LandingActivity.validateName("my name"));
        assertEquals("Name must not contains vulgar word", LandingActivity.validateName("Sexton"));
        assertEquals("Name must be contains char only", LandingActivity.validateName("1234"));
        // "Bob" has three letters, one too few.
        assertEquals("Name length should be 4 char", LandingActivity.validateName("Bob"));
        // "Lmnop" holds a run of consecutive letters, l m n o p.
        assertEquals("4 or more consecutive sequential characters not allowed in name", LandingActivity.validateName("Lmnop"));
        // "Annnna" holds four equal letters in a row.
        assertEquals("4 or more consecutive equal characters not allowed in name", LandingActivity.validateName("Annnna"));
        // Digits and the underscore break the letters-only rule.
        assertEquals("Name must be contains char only", LandingActivity.validateName("Anna_1"));
    }
}
