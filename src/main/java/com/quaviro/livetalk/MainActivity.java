/*
 * Runs a single screen that queues the user with a matching backend for a voice call and shows the
 * call's progress state. The Start button, or a countdown that onResume restarts, calls
 * startMatching, which posts a StartRequest from an AsyncTask and, on SUCCESS, hands the returned
 * call token to CallService. Cancel, Back, Home and screen-off all go through sendCancel, which
 * may post a CancelRequest. Every request carries an HMAC signature built in onCreate from a value
 * read once from Firebase Realtime Database; until that value arrives, configPending makes a start
 * wait through startPendingConfig. The flags isMatching, startRequested, tokenExpired and
 * countdownSeconds are shared between the UI thread, the AsyncTasks and the countdown thread,
 * while static fields keep the version, signature and a loaded native ad across activity
 * instances.
 */
package com.quaviro.livetalk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.backend.matching.api.MatchingApi;
import com.backend.matching.api.model.CancelRequest;
import com.backend.matching.api.model.MatchResponse;
import com.backend.matching.api.model.ReportRequest;
import com.backend.matching.api.model.StartRequest;
import com.colntok.voicecall.R;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpTransport;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.threebytes.callapi.CallService;
import com.wang.avi.AVLoadingIndicatorView;

import eu.pelnemex.conversations.services.MatchingState;
import eu.pelnemex.conversations.ui.threebytes.NativeAdManager;
import eu.pelnemex.conversations.ui.threebytes.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends AppCompatActivity {
    /**
     * Filled once per process from PackageInfo in onCreate and sent with every request; the
     * application name uses its last five digits, e.g. 1234567 gives "ct/34567".
     */
    public static Integer versionCode;
    FrameLayout adPlaceholder;
    /**
     * Set when a start request returns SUCCESS and the call is started; onUserLeaveHint reads it
     * so that moving to the call screen does not cancel the queue entry, then resets it.
     */
    public static Boolean callStarted = false;

    /**
     * Both are static, so the Firebase read in onCreate happens only while they are still null;
     * appSignature stays null until that read succeeds, and reportUser sends nothing until then.
     */
    static String flurryAppId = null;
    static String appSignature = null;

    /**
     * Static so that an ad loaded in onPause, or by an earlier instance, is placed by the next
     * loadAd or refreshAdView instead of being requested again.
     */
    public static NativeAdManager interstitialAd = null;
    public static NativeAdManager.NativeAd loadedAd = null;

    /**
     * Created in onCreate and attached to the forced ID-token refresh that handleResult starts
     * after a TOKEN_EXPIRED result.
     */
    OnCompleteListener<GetTokenResult> tokenListener;
    /**
     * True from startMatching's onPreExecute until a SUCCESS, SUSPENDED or failed result, a
     * cancel, or a REMOTE_FOUND broadcast clears it; it decides whether cancelling must notify the
     * server.
     */
    Boolean isMatching = false;
    Boolean tokenExpired = false;
    /**
     * True after the Start button until the user cancels, presses Back or Home, or onPause stops a
     * countdown; onResume restarts the countdown while it is set and no matching runs.
     */
    public boolean startRequested = false;
    /**
     * Guarded by configLock because the background start request reads it while the Firebase
     * callback clears it; startPendingConfig records a start that request found waiting on the
     * config.
     */
    private Boolean configPending = false;
    private final Object configLock = new Object();
    private boolean startPendingConfig = false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        // load flurry key from firebase
        if(flurryAppId == null) {
            // Set before the listener is added so that a start pressed while the read is in flight
            // defers itself instead of sending a request without a signature.
            configPending = true;
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            ref.child("flurry_app_id").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The stored value must be a run of decimal digits whose length is a multiple
                    // of three; each group of three is read as one character code, so nine digits
                    // yield three characters.
                    String encrypted = dataSnapshot.getValue(String.class);
                    String decrypted = "";
                    // every three digits are the code of one character
                    for (int i = 0; i < encrypted.length(); i += 3) {
                        String chunk = encrypted.substring(i, i + 3);
                        Integer ascii = Integer.valueOf(chunk);
                        decrypted += (char) ascii.intValue();
                    }
                    // The decoded value is the HMAC key and the user id is the message; the
                    // signature is set before flurryAppId, which is the field that stops later
                    // activities from reading the config again.
                    appSignature = hmacSha256Base64(UserPrefs.getUserId(MainActivity.this), decrypted);
                    flurryAppId = decrypted;

                    // pending actions after config keys load
                    synchronized (configLock) {
                        configPending = false;
                    }
                    if(startPendingConfig) {
                        startPendingConfig = false;
                        startMatching(MainActivity.this,false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read also clears the pending flag; a deferred start is dropped and
                    // the screen is reset through sendCancel with notRequired set, since the
                    // server never received a start.
                    synchronized (configLock) {
                        configPending = false;
                    }
                    if (startPendingConfig) {
                        startPendingConfig = false;
                        sendCancel(MainActivity.this, true);
                        // Show error message that we couldn't connect to server
                        Toast.makeText(MainActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // The static field is read only on the first onCreate; if the package lookup fails it
        // stays null.
        if(versionCode == null) {
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        // On a successful refresh the new token is saved for the next StartRequest; when no retry
        // is pending the token is only stored.
        tokenListener = new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String id_token = task.getResult().getToken();
                    // use the token for anything queue related
                    UserPrefs.saveToken(id_token, MainActivity.this);
                    // The retry passes retry=true, so a second null response ends as an error
                    // instead of another refresh.
                    if(tokenExpired) {      // the token is renewed now, so we should retry matching
                        tokenExpired = false;
                        startMatching(MainActivity.this,true);
                    }
                }
            }
        };


        // The click starts matching at once; startRequested is set afterwards so that onResume can
        // begin the countdown again once this matching has ended.
        findViewById(R.id.btn_start).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatching(MainActivity.this,false);
                startRequested = true;
            }
        });
        // Stops any countdown first so it cannot start matching after the cancel; the server is
        // only told when a start is in progress, otherwise only the screen is reset.
        findViewById(R.id.btn_cancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRequested = false;
                if(countdownThread != null) {
                    countdownThread.interrupt();
                    countdownThread = null;
                }
                if(isMatching) {
                    sendCancel(MainActivity.this, false);
                } else {
                    sendCancel(MainActivity.this, true);
                }
            }
        });

        // Places a cached ad or requests one, then shows any dialog carried by the intent that
        // launched the activity.
        loadAd();
        refreshAdView();
        handleNotifyIntent(getIntent());
    }

    @Override
    protected void onResume () {
        super.onResume();
        refreshAdView();
        // if the Start button was pressed and no matching is running, start the countdown again
        if(startRequested && !isMatching) {
            // The countdown only runs from here; its thread starts matching itself if the user has
            // not cancelled by the time it reaches zero.
            startCountdown();
        }
        try {
            // Registered in onResume and unregistered in onPause, so the broadcast only updates
            // the screen while it is in front; exceptions are caught so a double registration does
            // not crash the resume.
            IntentFilter remoteFoundFilter = new IntentFilter("com.quaviro.livetalk.REMOTE_FOUND");
            registerReceiver(remoteFoundReceiver, remoteFoundFilter);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Each resume retries sending a stored report of another user.
        reportUser(getApplicationContext());

    }

    // hides the matching progress once a remote user was found
    private final BroadcastReceiver remoteFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("com.quaviro.livetalk.REMOTE_FOUND")) {
                isMatching = false;
                try {
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } catch (Exception e) {}
            }
        }
    };

    @Override
    protected void onPause () {
        super.onPause();
        // registered again in onResume
        try {
            unregisterReceiver(remoteFoundReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Uses isInteractive on API 20 and above and the older isScreenOn below it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = pm.isInteractive(); // check if screen is on
        } else {
            isScreenOn = pm.isScreenOn();
        }
        // A screen turned off while matching removes the user from the queue; pausing with the
        // screen on keeps the entry.
        if (!isScreenOn && isMatching) {
            leaveQueue(this);
        }
        // countdownSeconds above zero means the countdown thread is mid-wait; clearing
        // startRequested makes that thread skip the start when it reaches zero and stops onResume
        // from restarting it.
        if(startRequested && countdownSeconds > 0) {    // a running countdown is cancelled
           startRequested = false;
           ((AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView)).hide();
           findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
           findViewById(R.id.btn_cancel).setEnabled(false);
           findViewById(R.id.btn_cancel).setVisibility(View.GONE);
           findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
        }

        // When an ad manager already exists, a fresh ad is loaded during the pause; the static
        // fields are replaced only on success, so a failed load keeps the current ad.
        if(interstitialAd != null) {
            final NativeAdManager adman = new NativeAdManager(this.getApplicationContext(),1, new com.google.android.gms.ads.AdSize(AdSize.FULL_WIDTH, 132), NativeAdManager.AdPlacement.LIVETALK);
            adman.load();
            adman.setCallback(new NativeAdManager.NativeAdCallback() {
                @Override
                public void onAdLoaded() {
                    Log.d("admob", "loaded at onPause");
                    interstitialAd = adman;
                    loadedAd = adman.getNativeAd();
                }

                @Override
                public void onAdFailed(String message) {
                    // the current ad stays
                }
            });
        }
    }

    // We must cancel queue entry when the user presses the BACK button to exit the app
    @Override
    public void onBackPressed() {
        // Same steps as the Cancel button, done before the activity finishes.
        startRequested = false;
        if(countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
        if(isMatching) {
            sendCancel(this, false);
        } else {
            sendCancel(this, true);
        }
        super.onBackPressed();
    }

    // this is only active when the Home button is pressed
    @Override
    protected void onUserLeaveHint () {
        // Called when the user leaves by Home but also when a call screen is opened; callStarted
        // tells these apart, and it is reset here either way.
        if(!callStarted && isMatching) {
            startRequested = false;
            if(countdownThread != null) {
                countdownThread.interrupt();
                countdownThread = null;
            }
            leaveQueue(this);
        }
        callStarted = false;
    }

    /**
     * onPreExecute puts the screen into its matching state on the UI thread, request runs the call
     * in the background, and handleResult acts on the UI thread; outcomes travel as an Exception
     * whose message is SUCCESS, WAIT, TOKEN_EXPIRED or SUSPENDED, an IOException, or null.
     */
    private void startMatching(final Context context, final boolean retry) {

        (new AsyncTask<Void, Void, Exception>() {

            // Default text for the suspension dialog; a SUSPENDED response replaces it with the
            // server's message.
            String suspendedMessage = "Your account has been suspended. Please try after some time.";
            protected void onPreExecute () {
                isMatching = true;
                MatchingState.save("Y",context);
                findViewById(R.id.btn_start).setVisibility(View.GONE);
                findViewById(R.id.btn_cancel).setEnabled(false);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.mainMatchingTxt)).setText("MATCHING...");
                ((AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView)).show();
                findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);
            }

            protected Exception request(Void... v) {
                // The lock makes the check and the setting of startPendingConfig one step against
                // the Firebase callback; the WAIT result keeps the matching screen up until that
                // callback calls startMatching again.
                synchronized (configLock) {
                    if(configPending) {
                        // matching starts once the config keys are loaded
                        startPendingConfig = true;
                        return new Exception("WAIT");
                    }
                }
                Exception reason = null;
                HttpTransport transport = AndroidHttp.newCompatibleTransport();

                MatchingApi.Builder builder = new MatchingApi.Builder(transport, new AndroidJsonFactory(), null);
                builder.setApplicationName("ct/"+versionCode%100000);
                MatchingApi service = builder.build();

                StartRequest startRequest = new StartRequest();
                startRequest.setToken(UserPrefs.getToken(context));
                startRequest.setDeviceModel(UserPrefs.getDeviceModel(context));
                startRequest.setUserId(UserPrefs.getUserId(context));
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // When ANDROID_ID is null the request keeps whatever device id it already holds.
                startRequest.setDeviceId(androidId == null ? startRequest.getDeviceId() : androidId );
                // The client code records whether the device was online when the request was
                // built.
                if(NetworkUtils.isOnline(context)) {
                    startRequest.setClient("ct1");
                } else {
                    startRequest.setClient("ct0");
                }
                startRequest.setVersionCode(MainActivity.versionCode);
                startRequest.setSignature(appSignature);
                try {
                    MatchResponse resp = service.start(startRequest).execute();
                    // A null response is the token-renewal signal; only the first attempt marks
                    // tokenExpired, so the token listener retries once.
                    if(resp == null) {   // a null response means the token has to be renewed
                        if(retry) {
                            return new Exception("Token is expired - after reattempt");
                        } else {
                            tokenExpired = true;
                            return new Exception("TOKEN_EXPIRED");
                        }
                    } else if("SUCCESS".equals(resp.getStatus())) {
                        // The remote user's details and session values are stored in CallService
                        // before the call starts with the returned call token; callStarted is set
                        // so that leaving for the call screen does not cancel.
                        CallService.getDefaultInstance().setCallActivityStatus(resp.getRemoteUserId(), resp.getRemoteName(), resp.getRemoteImage(), resp.getSessionId(), resp.getSessionKey(), resp.getMessage());
                        callStarted = true;
                        CallService.getDefaultInstance()
                                .start(resp.getCallToken(), true, context, null, true,
                                        new CallService.Callback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onError(Exception reason) {
                                            }
                                        } );
                        reason = new Exception("SUCCESS");
                    } else if("WAIT".equals(resp.getStatus())) {
                        // WAIT means the user is queued; the server's message is passed to
                        // CallService and the screen stays in matching state.
                        CallService.getDefaultInstance().setMyGcmListenerServiceStatus(resp.getMessage());
                        reason = new Exception("WAIT");
                    } else if("SUSPENDED".equals(resp.getStatus())) {
                        suspendedMessage = resp.getMessage();
                        reason = new Exception("SUSPENDED");
                    }

                } catch (IOException e) {
                    // An IOException with a message ends in handleResult's final error branch; one
                    // without a message is ignored by the first branch.
                    reason = e;
                    e.printStackTrace();
                }
                return reason;
            }

            protected void handleResult(Exception reason) {
                // Covers both an unrecognised status and an exception with no message.
                if(reason == null || reason.getMessage() == null) {
                    // no result to handle
                } else if(reason.getMessage().equals("SUSPENDED")){
                    // Suspension ends matching, stores the "N" state and shows the server's
                    // explanation in a dialog.
                    isMatching = false;
                    showAlertDialog("Account Alert", suspendedMessage);
                    MatchingState.save("N", context);

                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } else if(reason.getMessage().equals("SUCCESS") || reason.getMessage().equals("WAIT") || reason.getMessage().equals("TOKEN_EXPIRED")) {
                    // While waiting in the queue the Cancel button, disabled in onPreExecute,
                    // becomes usable.
                    if(reason.getMessage().equals("WAIT")) {
                        try {
                            findViewById(R.id.btn_cancel).setEnabled(true);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else if(reason.getMessage().equals("SUCCESS")) {
                        // The call is already handed to CallService, so the screen goes back to
                        // its idle layout.
                        isMatching = false;
                        findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                        findViewById(R.id.btn_cancel).setEnabled(false);
                        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                        findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                    } else if (reason.getMessage().equals("TOKEN_EXPIRED")) {
                        // the token listener retries the matching once the token is renewed
                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(tokenListener);
                    }
                } else {
                    // Network failures and the "after reattempt" token error land here: matching
                    // ends and a connection message is shown.
                    isMatching = false;
                    MatchingState.save("N",context);
                    Toast.makeText(context,"Could not reach server, check your internet connection.", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                }
            } // method handleResult

            // onPostExecute runs on the UI thread, which is why handleResult can change views.
            protected void onPostExecute(Exception reason) {
                handleResult(reason);
            }

            protected Exception doInBackground(Void... v) {
               return request(v);
            } // end doInBackground

        }).execute();

    }

    /**
     * Always notifies the server, unlike the Cancel button, which may skip the request.
     */
    private void leaveQueue(Context context) {
        sendCancel(context, false);
    }

    /**
     * With notRequired set no request is sent; a request is also skipped while startPendingConfig
     * is set, because that start never reached the server, and the flag is cleared so the Firebase
     * callback will not start matching later.
     */
    private void sendCancel(final Context context, final boolean notRequired) {

        (new AsyncTask<Void, Void, Exception>() {

            protected void onPreExecute () {
                // The state is cleared before the request runs; tokenExpired is reset so that a
                // token refresh still in flight does not restart matching after the cancel.
                isMatching = false;
                MatchingState.save("N",context);
                tokenExpired = false;
                try {
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    ((TextView) findViewById(R.id.mainMatchingTxt)).setText("CANCELLING...");
                } catch (Exception e) {}
            }

            protected Exception request(Void... v) {

                Exception reason = null;
                if(!notRequired && !startPendingConfig) {
                    HttpTransport transport = AndroidHttp.newCompatibleTransport();

                    MatchingApi.Builder builder = new MatchingApi.Builder(transport, new AndroidJsonFactory(), null);
                    builder.setApplicationName("ct/" + versionCode % 100000);
                    MatchingApi service = builder.build();
                    CancelRequest cancelRequest = new CancelRequest();
                    cancelRequest.setUserId(UserPrefs.getUserId(context));
                    cancelRequest.setVersionCode(versionCode);
                    cancelRequest.setSignature(appSignature);
                    try {
                        service.cancel(cancelRequest).execute();
                    } catch (IOException e) {
                        reason = e;
                        e.printStackTrace();
                    }
                } else {
                    startPendingConfig = false;
                }
                return reason;
            } // end request

            // The idle layout is restored whatever the request returned, including an IOException,
            // so a failed cancel is not shown to the user.
            protected void handleResult(Exception reason) {
                try {
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } catch (Exception e) { }
            }

            protected void onPostExecute(Exception reason) {
                handleResult(reason);
            }

            protected Exception doInBackground(Void... v) {
                // doInBackground only delegates; the AsyncTask is run without parameters.
                return request(v);      // parameters not used
            }

        }).execute();
    }

    /**
     * Requests a new ad only when no manager or no loaded ad is cached; otherwise it just places
     * the cached one.
     */
    public void loadAd() {

        // the public static field interstitialAd may have been already set here by onPause
        // so this actually does not try to renew the ad, just places it when requested

        if(interstitialAd == null || loadedAd == null) {

            interstitialAd = new NativeAdManager(this.getApplicationContext(), 1, new com.google.android.gms.ads.AdSize(AdSize.FULL_WIDTH, 132), NativeAdManager.AdPlacement.LIVETALK);
            interstitialAd.load();
            interstitialAd.setCallback(new NativeAdManager.NativeAdCallback() {
                @Override
                public void onAdLoaded() {
                    Log.d("admob", "loaded");
                    // Keeps the loaded ad in the static field and places it on this screen at
                    // once.
                    loadedAd = interstitialAd.getNativeAd();
                    refreshAdView();
                }

                @Override
                public void onAdFailed(String message) {
                    // Dropping the manager makes the next loadAd request a fresh ad instead of
                    // waiting on this one.
                    interstitialAd = null;
                }
            });
        } else {
            refreshAdView();
        }

    }

    /**
     * Picks up an ad the manager finished loading without a callback having set loadedAd, then
     * shows the Google view if there is one, else the Facebook one.
     */
    private void refreshAdView() {
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            if(loadedAd == null) {
                loadedAd = interstitialAd.getNativeAd();
            }
        }
        adPlaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder_live);
        if(interstitialAd != null && loadedAd != null && loadedAd.getGoogleAd() != null) {
            adPlaceholder.setVisibility(View.VISIBLE);
            adPlaceholder.removeAllViews();
            // An Android View can only have one parent, so the cached ad view is detached from the
            // layout of an earlier activity or placement before it is added here.
            ViewGroup parent = (ViewGroup)loadedAd.getGoogleAd().getAdView().getParent();
            if(parent != null) {
                parent.removeView(loadedAd.getGoogleAd().getAdView());
            }
            adPlaceholder.addView(loadedAd.getGoogleAd().getAdView());
        } else if(interstitialAd != null && loadedAd != null && loadedAd.getFacebookAd() != null) {
            FrameLayout fl = (FrameLayout) findViewById(R.id.fl_adplaceholder_live);
            fl.setVisibility(View.VISIBLE);
            fl.removeAllViews();
            // The Facebook native ad is rendered into a new view of the fixed 120 height type on
            // each refresh.
            fl.addView(NativeAdView.render(this,loadedAd.getFacebookAd(),NativeAdView.Type.HEIGHT_120));
        }
    }

    /**
     * Set by startCountdown and interrupted and nulled by Cancel, Back and Home so a stopped
     * countdown never starts matching.
     */
    private Thread countdownThread;

    // Delay starting the search for 4 to 6 seconds
    private void startCountdown() {

        // The wait is 4, 5 or 6 seconds; with 5 it shows 5, 4, 3, 2 and 1 a second apart, and
        // after the last sleep the count hits 0 and matching starts on the UI thread if the user
        // has not cancelled.
        countdownThread = new Thread() {

            @Override
            public void run() {
                int waitSeconds = new Random().nextInt(3) + 4;  // between 4 and 6
                while(waitSeconds > 0) {
                    countdownSeconds = waitSeconds;
                    // The label is updated only while the request still stands, so a cancel that
                    // arrives between sleeps stops the display too.
                    if(startRequested && !isMatching) {
                        showCountdown(waitSeconds);
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep ends the loop at once, skipping the start.
                        break;
                    }
                    waitSeconds--;
                    if(waitSeconds == 0) {
                        if (startRequested && !isMatching) {
                            // The Thread is only used as a Runnable: runOnUiThread runs it on the
                            // main thread and no new thread is started.
                            Thread threadstartMatching = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    startMatching(MainActivity.this, false);
                                }
                            });
                            runOnUiThread(threadstartMatching);
                        }
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
                // Resetting to zero tells onPause that no countdown is running any more.
                countdownSeconds = 0;
            }
        };
        countdownThread.start();
    }

    /**
     * Written by the countdown thread and read by onPause on the UI thread.
     */
    int countdownSeconds = 0;

    // running in the background thread of the timer
    private void showCountdown(final int waitSeconds) {
        // The update is posted to the main thread because the countdown thread cannot touch views;
        // it also switches the screen to its waiting layout.
        Thread threadShowSeconds = new Thread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.btn_start).setVisibility(View.GONE);
                findViewById(R.id.btn_cancel).setEnabled(true);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                TextView countdownTxt = (TextView) findViewById(R.id.mainMatchingTxt);
                countdownTxt.setVisibility(View.VISIBLE);
                countdownTxt.setText("Starting in " + waitSeconds + " sec");
                findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);
            }
        });
        runOnUiThread(threadShowSeconds);
    }

    // this uses Android builtin classes for HMAC
    static String hmacSha256Base64(String message, String secretKey) {
        String base64_encoded = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] hmacBytes = sha256_HMAC.doFinal(message.getBytes("UTF-8"));
            byte[] resarray = Base64.encode(hmacBytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            base64_encoded = new String(resarray, "UTF-8");
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return base64_encoded;
    }


    /**
     * Sends a report only once a signature exists and a reportedUser entry is stored; the entry is
     * removed after a successful send.
     */
    private void reportUser(final Context context) {

        (new AsyncTask<Void, Void, Exception>() {

            protected Exception request(Void... v) {
                Exception reason = null;

                if(appSignature != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    String reportedUser = sp.getString("reportedUser", null);
                    Log.d("MainActivity","user reported:"+reportedUser);
                    if(reportedUser != null) {

                        HttpTransport transport = AndroidHttp.newCompatibleTransport();

                        MatchingApi.Builder builder = new MatchingApi.Builder(transport, new AndroidJsonFactory(), null);
                        builder.setApplicationName("ct/" + versionCode % 100000);
                        MatchingApi service = builder.build();
                        ReportRequest reportRequest = new ReportRequest();
                        reportRequest.setUserId(UserPrefs.getUserId(context));
                        reportRequest.setVersionCode(versionCode);
                        reportRequest.setSignature(appSignature);
                        reportRequest.setReportedUser(reportedUser);
                        try {
                            service.report(reportRequest).execute();
                        } catch (IOException e) {
                            reason = e;
                            e.printStackTrace();
                            // Returning here keeps the stored entry, so the report is tried again
                            // on the next resume.
                            return reason;
                        }

                        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // Putting null for a key removes it from SharedPreferences, so later
                        // resumes send nothing.
                        prefsEditor.putString("reportedUser", null).apply();
                    }
                }
                return  reason;
            } // end request

            protected Exception doInBackground(Void... v) {
                return request(v);
            }

        }).execute();

    }

    @Override
    public void onNewIntent(Intent intent) {
        handleNotifyIntent(intent);
    }
    /**
     * Shows a dialog with the alert icon and one OK button that only dismisses it.
     */
    public void showAlertDialog(String title, String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setTitle(title);
        alert.setMessage(text);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Only intents whose "type" extra is NOTIFY_LIVETALK open a dialog, titled with the "title"
     * extra and showing the "subtitle" extra; other intents are ignored.
     */
    public void handleNotifyIntent(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        if(intentExtras != null) {
            String intent_type = intentExtras.getString("type");
            if("NOTIFY_LIVETALK".equals(intent_type)) {
                String title = intent.getStringExtra("title");
                String text = intent.getStringExtra("subtitle");
                showAlertDialog(title, text);
            }
        }
    }
}
