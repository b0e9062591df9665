/*
 * Runs the sign-in screen: it picks a login path, registers the user with CallService, stores the
 * profile in default SharedPreferences and then opens ConversationActivity. onCreate sorts devices
 * into four cases: no Google account, a forced Facebook login, an already registered user, or a
 * new or legacy user. Each button handler first passes a user-agreement check. The phone and guest
 * paths then go through showBasicInfoDialog, which collects a validated name and a gender before
 * proceedWithPhoneLogin or proceedWithEmail runs. Each path ends in completeLogin and
 * registerAccount. The flags pendingLogin and skipAutoNavigation, set along the way, stop onStart
 * and onResume from re-showing the buttons or navigating away in the middle of a flow.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.colntok.voicecall.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.GraphResponse;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.AppConfig;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.utils.DeviceInfo;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.FirebaseContactActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Login choices on the landing layout. Nearly every flow hides them while it is busy and shows
     * them again on cancel or failure.
     */
    RelativeLayout phoneNumberButton, facebookButton, guestButton, inviteNotificationButton;
    /**
     * Created anew by each loginWithFacebook call, so onActivityResult only forwards results once
     * a Facebook login has begun.
     */
    com.facebook.CallbackManager callbackManager;
    /**
     * Account id sent to registerForChat. Depending on the path it holds a phone number trimmed to
     * its last 10 characters, a Facebook id, or an email local part with the dots removed.
     */
    private String userId;
    private String userName;
    /**
     * Non-null only after a Facebook login or a legacy restore. registerAccount passes it to
     * CallService, and its onSuccess stores mobile prefs only when this is null.
     */
    private String facebookUserId;
    private String gender;
    /**
     * True while a Facebook login is in progress, so onStart does not bring the buttons back. A
     * registration error clears it.
     */
    private boolean pendingLogin = false;
    /**
     * When true, onResume does not send an existing user to ConversationActivity. registerAccount
     * then prefers the stored "userId" pref and clears REGID_SEND_TO_SERVER.
     */
    private boolean skipAutoNavigation = false;
    /**
     * Limits fetchCountryCode to one request per activity instance.
     */
    private boolean countryCodeRequested = false;
    /**
     * Routes the Done button of the basic-info dialog to phone login instead of the email path.
     * onResume resets it.
     */
    private boolean phoneLoginRequested = false;
    /**
     * Name typed in the basic-info dialog. registerAccount falls back to it when no Facebook
     * userName exists.
     */
    private String petName = null;
    protected UserAgreementDialogFragment agreementDialog;
    /**
     * Shared by the button handlers. Each handler overwrites both listeners before showing the
     * agreement dialog, and cancel clears them.
     */
    protected DialogInterface.OnClickListener confirmListener;
    protected DialogInterface.OnClickListener cancelListener;

    /**
     * Chooses the start-up path. With no Google account it opens the add-account settings and
     * hides every button. If the forceFB extra is set and a CallService user exists, it hides the
     * buttons and starts Facebook login directly. An existing user gets friend and prefix syncing,
     * then either ConversationActivity or the basic-info dialog. Anyone else has legacy data
     * restored and may see the invite button.
     */
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        phoneNumberButton = (RelativeLayout) findViewById(R.id.phone_number_button);
        facebookButton = (RelativeLayout) findViewById(R.id.connect_facebook_button);
        guestButton = (RelativeLayout) findViewById(R.id.continue_guest_button);
        inviteNotificationButton = (RelativeLayout) findViewById(R.id.invite_notifcation_button);

        // Checked first, so none of the other setup runs on a device without a Google account.
        if (hasNoGoogleAccount()) {
            Toast.makeText(this, "No account found on this device. Add account first to continue!", Toast.LENGTH_SHORT).show();
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed.
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
            getApplicationContext().startActivity(intent);
            phoneNumberButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            inviteNotificationButton.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);
        } else {
            showVersion();
            countryCodeRequested = false;
            // Clears a stop request left on the connection service, so a new login can connect
            // again.
            XmppConnectionService.stopRequested = false;
            fetchCountryCode();

            // Both conditions are needed: the extra alone does not force Facebook login unless
            // CallService already knows a user id.
            if (getIntent().getBooleanExtra("fourceFBLogin", false) && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
                phoneNumberButton.setVisibility(View.INVISIBLE);
                guestButton.setVisibility(View.INVISIBLE);
                inviteNotificationButton.setVisibility(View.GONE);
                skipAutoNavigation = true;
                connectFacebookOnClickListener(null);
            } else if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
                showUserAgreementIfNeeded();
                // Applies only to users who logged in through the Facebook SDK path that set
                // FB_LOGINWITH_SDK4.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null &&
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FB_LOGINWITH_SDK4", false) == true) {
                    // With no valid token, syncFacebookFriends starts a new Facebook login instead
                    // of a request. The buttons are hidden and auto-navigation is blocked so that
                    // login can finish here.
                    if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
                        skipAutoNavigation = true;
                        phoneNumberButton.setVisibility(View.GONE);
                        facebookButton.setVisibility(View.GONE);
                        guestButton.setVisibility(View.GONE);
                        inviteNotificationButton.setVisibility(View.GONE);
                        syncFacebookFriends(this, false);
                    } else {
                        syncFacebookFriends(this, false);
                    }
                }
                syncPrefixDetails();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putBoolean("has_been_quit", false).apply();
                prefs.edit().putBoolean("syncInProcess", false).apply();

                // Runs once per install: the first time dialpadUpdated is seen as "N", it marks
                // contacts for a full resync and records that this was done.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dialpadUpdated", "N").equals("N")) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("contactSyncFirstTime", "Y").commit();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("contactChanged", "Y").commit();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("dialpadUpdated", "Y").commit();
                }

                AppConfig.quitCount = 0;
                // Name and gender must both be stored before the user may go straight to
                // conversations. Otherwise the basic-info dialog collects them, and
                // skipAutoNavigation stops onResume from leaving the screen.
                if (prefs.getString("USER_NAME", null) != null && prefs.getString("USER_GENDER", null) != null) {
                    if (!skipAutoNavigation) {
                        Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getApplicationContext().startActivity(intent);
                        finish();
                    }
                } else {
                    skipAutoNavigation = true;
                    showBasicInfoDialog();
                }

            } else {
                // isRegisteredWithUs marks a user from the old registration. Old friends are
                // imported, the stored ids restored, and phone login is run at once without
                // waiting for a tap.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isRegisteredWithUs", false)) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    importOldFriends(getApplicationContext());
                    facebookUserId = prefs.getString("userIdFB", null);
                    if (facebookUserId != null) {
                        userId = prefs.getString("userId", null);
                        // A legacy Facebook user with no stored "userId" uses the Facebook id as
                        // the account id.
                        if (userId == null) {
                            userId = facebookUserId;
                        }
                        userName = prefs.getString("userName", null);
                    } else {
                        userId = prefs.getString("userId", null);
                    }
                    // Because userId may already be set here, proceedWithPhoneLogin can skip
                    // Account Kit and call completeLogin directly.
                    connectPhoneNumberOnClickListener(null);

                    phoneNumberButton.setVisibility(View.INVISIBLE);
                    facebookButton.setVisibility(View.INVISIBLE);
                    guestButton.setVisibility(View.INVISIBLE);
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firebaseRosterPushed", "Y").apply();
                // Shows the invite button only for a user who arrived through a referrer and has
                // no USER_ID yet.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null &&
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null) {
                    inviteNotificationButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the three login buttons again when returning to the screen, unless the user is
     * registered, a login is pending, a flow asked to skip navigation, or the device has no Google
     * account.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isAlreadyRegistered() && !pendingLogin && !skipAutoNavigation && !hasNoGoogleAccount()) {
            phoneNumberButton.setVisibility(View.VISIBLE);
            facebookButton.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends an existing CallService user on to conversations as soon as the screen resumes, unless
     * skipAutoNavigation holds them here. It also resets phoneLoginRequested, so a phone choice
     * does not survive leaving the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        phoneLoginRequested = false;

        if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null && !skipAutoNavigation && !hasNoGoogleAccount()) {
            phoneNumberButton.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            inviteNotificationButton.setVisibility(View.GONE);
            // completeLogin calls registerAccount, which may itself start ConversationActivity and
            // finish. The finish below then ends the landing screen either way.
            completeLogin(getApplicationContext());
            finish();
        }

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null &&
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null && inviteNotificationButton != null) {
            inviteNotificationButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Request code 1 is the result of RegistrationActivity, and code 2 is the Account Kit result
     * from startAccountKitLogin. Every result is first passed to the Facebook callback manager,
     * when one exists, so Facebook logins finish through this method too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case 1:
                // RegistrationActivity only counts as a login when it returns a "userId" extra.
                // Otherwise the method returns early and skips the invite-button check below.
                if (data != null && data.getExtras() != null && data.getExtras().getString("userId") != null) {
                    userId = data.getExtras().getString("userId");
                    completeLogin(getApplicationContext());
                    break;
                }
                return;
            case 2:
                AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
                String toastMessage;
                if (loginResult.getError() != null) {
                    toastMessage = loginResult.getError().getErrorType().getMessage();
                    // After an Account Kit error, registration falls back to RegistrationActivity,
                    // whose result comes back here as request code 1.
                    startActivityForResult(new Intent(this, RegistrationActivity.class), 1);
                } else if (loginResult.wasCancelled()) {
                    // login cancelled, nothing to do
                } else {
                    com.facebook.accountkit.AccessToken accessToken = loginResult.getAccessToken();
                    final String authorizationCode = loginResult.getAuthorizationCode();
                    long tokenRefreshIntervalInSeconds = loginResult.getTokenRefreshIntervalInSeconds();
                    if (accessToken != null) {
                        toastMessage = "Success:" + accessToken.getAccountId() + tokenRefreshIntervalInSeconds;
                        // The phone number is only available through the current-account call, so
                        // completeLogin runs in its callback and not here.
                        com.facebook.accountkit.AccountKit.getCurrentAccount(
                                new com.facebook.accountkit.AccountKitCallback<Account>() {
                                    @Override
                                    public void onSuccess(Account account) {
                                        PhoneNumber phoneNumber = account.getPhoneNumber();
                                        userId = phoneNumber.getPhoneNumber();
                                        // Strips non-word characters and keeps the last 10. For
                                        // example "+1 (555) 010-2345" becomes "15550102345", which
                                        // is trimmed to "5550102345".
                                        userId = userId.replaceAll("\\W", "");
                                        if (userId.length() > 10) {
                                            userId = userId.substring(userId.length() - 10);
                                        }
                                        completeLogin(getApplicationContext());
                                        // Logs out of Account Kit after the number has been read,
                                        // so the next phone login starts a fresh verification.
                                        com.facebook.accountkit.AccountKit.logOut();
                                    }

                                    @Override
                                    public void onError(AccountKitError accountKitError) {
                                    }
                                }
                        );
                    } else if (authorizationCode != null) {
                        toastMessage = String.format(
                                "Success:%s...",
                                authorizationCode.substring(0, 10));
                    }
                }
                break;
            default:
                break;
        }
        // Checks again after any result, so the invite button appears for a referred user who has
        // no USER_ID yet.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null &&
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null && inviteNotificationButton != null) {
            inviteNotificationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Button handler for Facebook login. The first use shows the agreement dialog, and only
     * confirming it stores acceptance and starts the flow. Cancelling clears the listeners and
     * brings back the phone, Facebook and guest buttons.
     */
    public void connectFacebookOnClickListener(final View caller) {
        if (!isUserAgreementAccepted()) {
            confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptUserAgreement();
                    startFacebookFlow();
                }
            };
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmListener = null;
                    cancelListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                    phoneNumberButton.setVisibility(View.VISIBLE);
                    facebookButton.setVisibility(View.VISIBLE);
                    guestButton.setVisibility(View.VISIBLE);
                }
            };
            showAgreementDialog(confirmListener, cancelListener);
        } else {
            startFacebookFlow();
        }
    }

    /**
     * Starts the Facebook SDK login and hides every button. pendingLogin stops onStart from
     * showing them again while the login activity is in front.
     */
    private void startFacebookFlow() {
        loginWithFacebook();
        phoneNumberButton.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        inviteNotificationButton.setVisibility(View.GONE);
        pendingLogin = true;
    }

    /**
     * Keeps the fragment in agreementDialog so the cancel listeners can drop it. Both listeners
     * are passed to the fragment.
     */
    protected void showAgreementDialog(final DialogInterface.OnClickListener confirmListener, final DialogInterface.OnClickListener cancelListener) {
        this.agreementDialog = UserAgreementDialogFragment.newInstance(confirmListener, cancelListener);
        agreementDialog.show(getFragmentManager(), null);
    }

    /**
     * Shared last step of every login path. It registers or updates the profile first, then
     * refreshes Facebook friends if a Facebook id is stored, and resets the quit flag and counter.
     */
    protected void completeLogin(final Context context) {
        registerAccount();
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null) {
            syncFacebookFriends(this, false);
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("has_been_quit", false).apply();
        AppConfig.quitCount = 0;
    }

    protected void acceptUserAgreement() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement", true).apply();
    }

    /**
     * Returns the stored flag, which only acceptUserAgreement sets, so a declined dialog is asked
     * again.
     */
    protected boolean isUserAgreementAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("user_agreement", false);
    }

    /**
     * Counts as registered if CallService has a user id or the legacy isRegisteredWithUs flag is
     * set. Used only to decide whether onStart shows the buttons.
     */
    protected boolean isAlreadyRegistered() {
        return (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null ||
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isRegisteredWithUs", false));
    }

    private void showVersion() {
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(getString(R.string.lnd_version, DeviceInfo.getVersionName(getApplicationContext())));

    }

    /**
     * Guest button handler. After the agreement check it opens the basic-info dialog, and with
     * phoneLoginRequested false that dialog goes on to proceedWithEmail.
     */
    public void guestOnClickListener(final View caller) {
        if (!isUserAgreementAccepted()) {
            confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptUserAgreement();
                    showBasicInfoDialog();
                }
            };
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmListener = null;
                    cancelListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                }
            };
            showAgreementDialog(confirmListener, cancelListener);
        } else {
            showBasicInfoDialog();
        }
    }

    private void proceedWithEmail() {
        syncPrefixDetails();

        phoneNumberButton.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);
        guestButton.setVisibility(View.GONE);
        inviteNotificationButton.setVisibility(View.GONE);
        // Unlike the Facebook path, this flow clears pendingLogin, so onStart may show the buttons
        // again if the screen comes back.
        pendingLogin = false;
        String email = CallService.getDefaultInstance().getEmail(getApplicationContext());
        if (email != null) {
            userId = email.substring(0, email.indexOf("@")).replace(".", "");
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("userId", userId).apply();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("PET_NAME", petName).apply();
            completeLogin(getApplicationContext());
        } else {
            Intent intent = new Intent(getApplicationContext(), FirebaseContactActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("filter_contacts", "");
            intent.putExtra("conversation", "");
            intent.putExtra("multiple", true);
            if (getIntent().getStringExtra("searchType") != null)
                intent.putExtra("searchType", getIntent().getStringExtra("searchType"));
            else intent.putExtra("searchType", "new");
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Registers or updates the account with CallService. With a stored USER_ID it only updates the
     * profile and opens conversations. Otherwise it needs a userId to call registerForChat, and if
     * both are null it does nothing. The name used is the Facebook userName, else petName, else
     * the device name.
     */
    private void registerAccount() {
        String myName = null;

        if (userName != null) myName = userName;
        else myName = petName;

        String myGender = gender;

        // Asks the next screen to fetch the profile again after this change.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true).apply();
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null) {
            CallService.getDefaultInstance().updateProfileInfo(
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null),
                    myName, myGender, facebookUserId, AppConfig.appKey,
                    getApplicationContext(),
                    null);
            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
            finish();
        } else if (userId != null) {

            // On flows that skip auto-navigation, the stored account id takes priority over the
            // one found in this session. REGID_SEND_TO_SERVER is cleared here.
            if (skipAutoNavigation == true) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("REGID_SEND_TO_SERVER", false).apply();
                String storedUserId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);
                if (storedUserId != null) {
                    userId = storedUserId;
                }
            }

            // Indeterminate and left on screen until a callback dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Registering", "Please wait...", true);
            if (myName == null) {
                myName = DeviceInfo.getDeviceName(getApplicationContext());
            }
            CallService.getDefaultInstance().registerForChat(
                    userId,
                    myName, myGender, facebookUserId, "YOUR_SENDER_ID", AppConfig.appKey, this,
                    new CallService.Callback(){
                        @Override
                        public void onError(Exception e) {

                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(LandingActivity.this, "Failed to register! Try again.", Toast.LENGTH_SHORT).show();
                            // On failure all three buttons return and pendingLogin is cleared, so
                            // the user can pick a path again.
                            facebookButton.setVisibility(View.VISIBLE);
                            guestButton.setVisibility(View.VISIBLE);
                            phoneNumberButton.setVisibility(View.VISIBLE);
                            pendingLogin = false;

                        }

                        @Override
                        public void onSuccess() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            syncPrefixDetails();

                            // Only non-Facebook logins mark the mobile number verified and store
                            // the id as both mymobile and userId.
                            if (facebookUserId == null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString("mobileverified", "Y");
                                editor.putString("mymobile", userId);
                                editor.putString("userId", userId);
                                editor.commit();
                            }

                            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            getApplicationContext().startActivity(intent);

                            finish();
                        }
                    });
        }
    }

    /**
     * Asks CallService for the country code only when none is stored and this instance has not
     * asked yet.
     */
    private void fetchCountryCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String phoneCountryKey = prefs.getString("COUNTRY_CODE", null);
        if (phoneCountryKey == null && !countryCodeRequested) {
            countryCodeRequested = true;
            CallService.getDefaultInstance().getCountryCode(this);
        }
    }

    /**
     * Loads the prefix details once. The persisted syncInProcess flag stops a second load while
     * one is running, and both callbacks clear it so a failed load can be retried on a later call.
     */
    private void syncPrefixDetails() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("APP_PREFIX", "ct").apply();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String prefixDetails = prefs.getString("PREFIX_DETAILS", null);
        boolean syncInProcess = prefs.getBoolean("syncInProcess", false);
        if (prefixDetails == null && !syncInProcess) {
            prefs.edit().putBoolean("syncInProcess", true).apply();
            CallService.getDefaultInstance().loadPrefixDetails(this, new CallService.Callback(){
                @Override
                public void onSuccess() {
                    prefs.edit().putBoolean("syncInProcess", false).apply();
                }

                @Override
                public void onError(Exception e) {
                    prefs.edit().putBoolean("syncInProcess", false).apply();
                }
            });
        }
    }

    /**
     * Phone button handler. It sets phoneLoginRequested, so confirming the basic-info dialog
     * continues to proceedWithPhoneLogin. On first use the agreement must be accepted first, and
     * cancelling brings the buttons back.
     */
    public void connectPhoneNumberOnClickListener(final View caller) {
        if (!isUserAgreementAccepted()) {
            confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptUserAgreement();
                    phoneLoginRequested = true;
                    showBasicInfoDialog();
                }
            };
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmListener = null;
                    cancelListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                    phoneNumberButton.setVisibility(View.VISIBLE);
                    facebookButton.setVisibility(View.VISIBLE);
                    guestButton.setVisibility(View.VISIBLE);
                }
            };
            showAgreementDialog(confirmListener, cancelListener);
        } else {
            phoneLoginRequested = true;
            showBasicInfoDialog();
        }
    }

    /**
     * Opens InviteContactActivity with the stored referrer. When the agreement is not yet
     * accepted, it opens only from the confirm listener.
     */
    public void inviteNotificationOnClickListener(final View caller) {
        if (!isUserAgreementAccepted()) {
            confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptUserAgreement();
                    Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("multiple", true);
                    intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null));
                    getApplicationContext().startActivity(intent);
                }
            };
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmListener = null;
                    cancelListener = null;
                    agreementDialog = null;
                    dialog.dismiss();
                }
            };
            showAgreementDialog(confirmListener, cancelListener);
        } else {
            Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("multiple", true);
            intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null));
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Skips Account Kit when userId is already set, as on the legacy path in onCreate. Otherwise
     * phone verification starts, and its result comes back through onActivityResult code 2.
     */
    private void proceedWithPhoneLogin() {
        syncPrefixDetails();
        if (userId == null) {
            startAccountKitLogin(LoginType.PHONE);
        } else {
            completeLogin(getApplicationContext());
        }
    }

    /**
     * Copies friends from the old contact list into ContactStore. It reads rows whose flag is 1,
     * normalises each number and adds the contact. Any exception is only logged, and the cursor
     * and database are always closed. The callhistory.db database is deleted only when at least
     * one row was imported.
     */
    public static void importOldFriends(final Context context) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            String[] column_names = {"friendname", "friendnumber"};
            ContactListDatabaseHelper databaseHelper = new ContactListDatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();
            c = db.query("contactlist", column_names, " flag = 1 ", null, null, null, null, null);


            int rows = c.getCount();
            Log.d("conversations", "old friends:" + rows);
            if (rows != 0) {
                c.moveToFirst();
                ContactStore contactStore = ContactStore.getInstance(context);
                String number = "";
                for (int i = 0; i < rows; i++) {
                    // First keeps letters, digits, '*', '#' and '+', then drops every non-word
                    // character and keeps the last 10. For example "+1 555-010-2345" becomes
                    // "+15550102345", then "15550102345", then "5550102345".
                    number = c.getString(1).toString().replaceAll("[^a-zA-Z0-9*#+]", "");
                    number = number.replaceAll("\\W", "");
                    if (number.length() > 10) {
                        number = number.substring(number.length() - 10);
                    } // keep only the last 10 digits
                    // The normalised number is used both as the contact's number and as its key.
                    // The boolean true sets the flag that the Facebook friend sync passes as
                    // false.
                    contactStore.addContact(c.getString(0).toString(), number, true, number, null, null);

                    c.moveToNext();
                }
                context.deleteDatabase("callhistory.db");
            }

        } catch (Exception e) {
            Log.d("conversations", "Error while reading old databse:" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Used for users who are already registered. The dialog has no listeners, and the flag is
     * stored as soon as the dialog is shown, without waiting for the user to respond.
     */
    protected void showUserAgreementIfNeeded() {
        Boolean userAgreementFlag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("user_agreement", false);
        if (!userAgreementFlag) {
            UserAgreementDialogFragment.newInstance(null, null).show(getFragmentManager(), null);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement", true).apply();
        }
    }

    //   <editor-fold desc="Account Kit">
    private void startAccountKitLogin(LoginType loginType) {
        // Request code 2 ties this launch to the Account Kit case in onActivityResult.
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = buildAccountKitConfiguration(loginType);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        LandingActivity.this.startActivityForResult(intent, 2);
    }

    private AccountKitConfiguration.AccountKitConfigurationBuilder buildAccountKitConfiguration(LoginType loginType) {
        // The TOKEN response type means a successful result carries an access token, which is the
        // branch in onActivityResult that reads the phone number.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(loginType, AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
        configurationBuilder.setFacebookNotificationsEnabled(true);
        configurationBuilder.setTheme(R.style.AppLoginTheme_MyKit);
        configurationBuilder.setReadPhoneStateEnabled(false);
        return configurationBuilder;
    }
    //   </editor-fold>

    private void showBasicInfoDialog() {
        // Builds the name and gender dialog. The name field starts with the stored USER_NAME, then
        // PET_NAME, then this session's petName, then the device name. If all of those are null it
        // uses the email local part with dots turned into spaces and digits removed, so
        // "first.last42" becomes "first last".
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Basic Info");
            final View dialogView = getLayoutInflater().inflate(R.layout.profile_basicinfo, null);
            final EditText nickName = (EditText) dialogView.findViewById(R.id.profile_myname_edittext);
            nickName.setMaxEms(20);
            nickName.setSingleLine();
            // The LengthFilter is what actually limits the name to 20 characters. setMaxEms only
            // affects the width of the field.
            nickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            String deviceName = DeviceInfo.getDeviceName(getApplicationContext());
            String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_NAME", null);
            String petName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PET_NAME", null);
            if (userName != null) {
                nickName.setText(userName);
            } else if (petName != null) {
                nickName.setText(petName);
            } else if (this.petName != null) {
                nickName.setText(this.petName);
            } else if (deviceName != null) {
                nickName.setText(deviceName);
            } else {
                String email = CallService.getDefaultInstance().getEmail(getApplicationContext());
                if (email != null) {
                    nickName.setText(email.substring(0, email.indexOf("@")).replace(".", " ").replaceAll("[0-9]", ""));
                }
            }

            ((LinearLayout) dialogView.findViewById(R.id.agelayout)).setVisibility(View.GONE);
            final RadioGroup radiogroupSex = (RadioGroup) dialogView.findViewById(R.id.radioSex);
            builder.setView(dialogView);
            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            // This listener stays empty because the real handler is attached after show().
            // Replacing the button's click listener stops AlertDialog from closing on its own, so
            // the dialog stays open while the name is invalid or no gender is chosen.
            builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nickName.getText() != null) {
                        LandingActivity.this.petName = nickName.getText().toString();
                        String res = validateName(LandingActivity.this.petName);
                        long gendervalue = 0;
                        int radioID = radiogroupSex.getCheckedRadioButtonId();
                        RadioButton checkedButton = (RadioButton) dialogView.findViewById(radioID);
                        // Gender comes from the first letter of the chosen button's text. "M" maps
                        // to 1 and male, "F" maps to 2 and female, and anything else stays 0 and
                        // asks for a gender.
                        String genderText = checkedButton.getText().toString().substring(0, 1);
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        if (genderText.equals("M")) {
                            gendervalue = 1;
                            gender = "male";
                        } else if (genderText.equals("F")) {
                            gendervalue = 2;
                            gender = "female";
                        }
                        if (gendervalue == 0) {
                            Toast.makeText(LandingActivity.this, "Select gender", Toast.LENGTH_SHORT).show();
                        } else {

                            // Gender is saved before the name is checked, so a rejected name still
                            // keeps the chosen gender.
                            edit.putString("USER_GENDER", gender).apply();
                            edit.putLong("p_gender", gendervalue).apply();
                            if (dialog != null && null == res) {
                                dialog.dismiss();
                                edit.putString("USER_NAME", LandingActivity.this.petName).apply();

                                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMgr.hideSoftInputFromWindow(nickName.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                                // A user who already has a USER_ID only gets a profile update and
                                // moves to conversations. New users go on to phone or email
                                // registration, depending on which button opened the dialog.
                                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null) {
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true).apply();
                                    CallService.getDefaultInstance().updateProfileInfo(
                                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null),
                                            LandingActivity.this.petName, gender, null, AppConfig.appKey,
                                            getApplicationContext(),
                                            null);

                                    Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    getApplicationContext().startActivity(intent);
                                    finish();
                                } else {
                                    if (phoneLoginRequested) {
                                        proceedWithPhoneLogin();
                                        phoneLoginRequested = false;
                                    } else {
                                        proceedWithEmail();
                                    }
                                }
                            } else {
                                Toast.makeText(LandingActivity.this, res, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a valid name, otherwise the message to show. The first filters match the
     * name as typed, including case. After lowercasing, the name is checked against blocked words,
     * digit-only names, a length of 3 or less, runs of four ascending or four identical
     * characters, and finally letters, dots and spaces only. For example "Anna" passes, "Jo" fails
     * on length and "mnop" fails the run check.
     */
    public static String validateName(String name) {
        if (name == null || name.equals("")
                || name.contains("abcd") || name.contains("aabbcc")
                || name.contains("my name") || name.contains("xxx")
                || name.contains("xyz") || name.contains("xxyyzz")
                || name.contains("asdf")) {
            return "Enter valid name";
        }

        // Lowercasing here means the checks below ignore case, and the final character-class check
        // also sees only lowercase letters.
        name = name.toLowerCase();
        if (name.equals("sexy")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("sex")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("lund")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("chut")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("sex sex")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("fuck")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("dick")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("pussy")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("bitch")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("asshole")) {
            return "Name must not contains vulgar word";
        } else if (name.contains("cock")) {
            return "Name must not contains vulgar word";
        } else if (Pattern.matches("[0-9]+", name)) {
            return "Name must be contains char only";
        } else if (name.length() <= 3) {
            return "Name length should be 4 char";
        }

        if (hasSequentialRun(name)) {
            return "4 or more consecutive sequential characters not allowed in name";
        }
        if (hasRepeatedChars(name)) {
            return "4 or more consecutive equal characters not allowed in name";
        }

        if (name.matches("[a-zA-Z. ]*")) {
            return null;
        }

        return "Name must be contains char only";
    }

    /**
     * Detects four characters in a row that each go up by one code point. prev is incremented
     * before the comparison, so it holds the expected next character. For example, with "mnop" the
     * count reaches 1 at 'n', 2 at 'o' and 3 at 'p', and the method returns true. A break in the
     * run resets the count to 0.
     */
    public static boolean hasSequentialRun(String name) {
        boolean ret = false;
        char[] chars = name.toCharArray();

        int prev = 0;
        int runCount = 0;
        for (char curr : chars) {
            prev++;
            if (prev == curr) {
                runCount++;
                if (runCount >= 3) // 3 here determines how many consecutive chars to allow
                {
                    ret = true;
                    break;
                }

            } else {
                runCount = 0;
            }

            prev = curr;
        }

        return ret;
    }

    /**
     * Detects four identical characters in a row. For example, with "aaaa" the first 'a' differs
     * from the starting 0 and the next three raise the count to 3. prev starts at 0, which is
     * never a character in an ordinary name.
     */
    public static boolean hasRepeatedChars(String name) {
        boolean ret = false;
        char[] chars = name.toCharArray();

        char prev = 0;
        int runCount = 0;
        for (char curr : chars) {
            if (prev == curr) {
                runCount++;
                if (runCount >= 3) // 3 here determines how many consecutive chars to allow
                {
                    ret = true;
                    break;
                }

            } else {
                runCount = 0;
            }

            prev = curr;
        }

        return ret;
    }

    public void loginWithFacebook() {

        // A new manager is created and registered on every call, and onActivityResult forwards
        // results to whichever manager is current.
        callbackManager = com.facebook.CallbackManager.Factory.create();

        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {

            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                Log.d("facebook login", "Login Success");
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null &&
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) == null) {
                    inviteNotificationButton.setVisibility(View.VISIBLE);
                }
                // Asks only for id, name, gender and first_name, which are set as the request's
                // fields parameter below.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                if (response.getError() != null) {
                                    Log.d("facebook login", "Login ERROR");
                                } else {

                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("fourceFBFriendsPermission", false).apply();

                                    try {
                                        // A returning Facebook user only gets their friends
                                        // refreshed and goes straight to conversations. A first
                                        // login reads the profile and registers.
                                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null) {
                                            syncFacebookFriends(getApplicationContext(), false);
                                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("FB_LOGINWITH_SDK4", true).apply();
                                            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
                                            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            getApplicationContext().startActivity(intent);
                                            finish();
                                        } else {
                                            String json = String.valueOf(object);
                                            System.out.println("JSON Result" + json);

                                            String facebookID = object.getString("id");
                                            String facebookFirstName = object.getString("first_name");
                                            String facebookName = object.getString("name");

                                            // The first name is used unless it is 3 characters or
                                            // fewer, in which case the full name is used. Equals
                                            // signs and double quotes are then removed; for
                                            // example first name "Bo" with name "Bo Ray" gives "Bo
                                            // Ray". userId and facebookUserId both take the
                                            // Facebook id.
                                            userName = (facebookFirstName == null) ? facebookName : facebookFirstName;
                                            userId = facebookUserId = facebookID;
                                            if (userName.length() <= 3) userName = facebookName;
                                            userName = userName.replaceAll("=", "");
                                            userName = userName.replaceAll("\"", "");

                                            gender = object.getString("gender");
                                            syncPrefixDetails();
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                            editor.putString("USER_GENDER", gender).apply();
                                            editor.putString("USER_NAME", userName).apply();
                                            editor.putString("USER_FB_ID", facebookUserId).apply();
                                            editor.putBoolean("FB_LOGINWITH_SDK4", true).apply();
                                            // Registers only when a flow skipped auto-navigation
                                            // or CallService has no user yet. An existing user who
                                            // was not forced through this flow is left as is.
                                            if (skipAutoNavigation || CallService.getDefaultInstance().getUserId(getApplicationContext()) == null) {
                                                completeLogin(getApplicationContext());
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                Bundle bundle = new Bundle();
                bundle.putString("fields", "id,name,gender,first_name");
                request.setParameters(bundle);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.d("facebook login", "On cancel");
            }

            @Override
            public void onError(com.facebook.FacebookException e) {
                Log.d("facebook login", e.toString());
            }
        });

        // Read permissions for the friend list and public profile. The result comes back through
        // onActivityResult to the callback manager registered above.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_friends", "public_profile"));
    }

    // Facebook friends

    private void syncFacebookFriends(final Context context, boolean  allowingPendingPermission) {

        // With a valid access token, fetches up to 5000 friends and replaces each one's
        // ContactStore entry. Contact-change flags are set only when a friend was not stored
        // before. Without a valid token it starts a new Facebook login instead. Passing true runs
        // the request synchronously on the calling thread, while every call in this class passes
        // false.
        final ContactStore contactStore = ContactStore.getInstance(context);
        if(AccessToken.getCurrentAccessToken() !=null && !AccessToken.getCurrentAccessToken().isExpired()) {
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {

                        @Override
                        public void onCompleted(JSONArray jsonArray, GraphResponse response) {

                            // A response that has an error but still carries an array is processed
                            // anyway. Only an error with no data is treated as a failure.
                            if (response.getError() != null && jsonArray == null) {
                                Log.d("facebook login", "Friend ERROR");
                            } else {
                                Log.d("facebook login", "Friend request success");
                                try {
                                    int len = (jsonArray != null) ? jsonArray.length() : 0;
                                    boolean changed = false;
                                    for (int i = 0; i < len; i++) {
                                        JSONObject friend = jsonArray.getJSONObject(i);
                                        String dateTime = friend.getString("updated_time");
                                        JSONObject pic = friend.getJSONObject("picture").getJSONObject("data");
                                        String imageUrl = null;

                                        // Silhouette pictures are stored with a null image URL, so
                                        // contacts without a real photo get no URL.
                                        if (!pic.getBoolean("is_silhouette")) {
                                            imageUrl = pic.getString("url");
                                        }

                                        if(!contactStore.hasContact(friend.getString("id"))){
                                            changed = true;
                                        } // a friend not stored yet

                                        // Removing before adding refreshes the name, picture and
                                        // update time of friends who are already stored. Only
                                        // friends who were not stored before mark the sync as
                                        // changed.
                                        contactStore.removeContact(friend.getString("id"));
                                        contactStore.addContact(friend.getString("name"), friend.getString("id"), false, null, imageUrl, dateTime);
                                    }
                                    if (changed) {
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("faceBookSync", true).apply();
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("contactSyncFirstTime", "Y").apply();
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("contactChanged", "Y").apply();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id, name , picture, updated_time");
            parameters.putInt("limit", 5000);

            request.setParameters(parameters);

            if (allowingPendingPermission) {
                request.executeAndWait();
            } else {
                request.executeAsync();
            }
        }else {

            loginWithFacebook();
        }
    }


    /**
     * True when the device has no accounts of type "com.google"; onCreate then blocks every login
     * path, and onStart and onResume skip their work.
     */
    private boolean hasNoGoogleAccount() {
        android.accounts.Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
        return accounts == null || accounts.length <= 0;
    }

}
