/*
 * Shows a full-screen incoming-call screen that wakes and unlocks the device, shows the caller's
 * name and a circular avatar from the intent extras, and rings or vibrates based on the ringer
 * mode, quiet hours and ringtone preference. Three endings compete: accept, ignore, or a 20-second
 * timer that records a missed call. Each ending stops ringing, cancels the shared static timer and
 * finishes the screen. Accept and ignore send their answer through CallService, then add or remove
 * the prefixed id in XmppConnectionService.invalidRemotes depending on the outcome. A settings
 * observer stops ringing as soon as the ringer mode or ring volume changes, and each call is
 * summarised as a chat message through XmppConnectionService.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.colntok.voicecall.R;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.CallUtils;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class IncomingCallActivity extends AppCompatActivity {


    /**
     * Static, so they hold the caller of the most recently created instance; each onCreate
     * overwrites them from the intent extras.
     */
    public static String remoteName = null, remoteId = null;
    /**
     * Read by the static sendCallSummary rather than passed in, so a missed-call summary uses the
     * video wording of the latest incoming call.
     */
    public static boolean videoCall = true;
    /**
     * Static so cancelCallTimer needs no instance; onCreate cancels the previous Timer before
     * making a new one, so only one countdown from this class is pending.
     */
    public static Timer callTimer;
    private Vibrator vibrator;
    /**
     * Stays true until the call is accepted, ignored or times out; onStop tears the screen down
     * only while it is still true.
     */
    private boolean ringing = true;
    private MediaPlayer ringtonePlayer;
    private RingerObserver volumeObserver;
    /**
     * Set only when quiet hours are off; otherwise it keeps the int default, the silent mode
     * value, and stopRinging then only unregisters the observer.
     */
    private int ringerMode;
    private String appPrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        getSupportActionBar().hide();

        // These flags let the screen appear over the lock screen, dismiss a non-secure keyguard,
        // and turn the display on and keep it on while ringing.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        //Get our intent extras
        Bundle bundle = getIntent().getExtras();
        remoteId = bundle.getString("remoteId");
        remoteName = bundle.getString("remoteName");
        // Boolean.valueOf gives true only for "true", ignoring case, so a missing or different
        // videoStatus makes this a voice call.
        videoCall = Boolean.valueOf(bundle.getString("videoStatus"));
        appPrefix = bundle.getString("appPrefix");
        // The prefix joined to remoteId forms the key used for the avatar lookup,
        // invalidRemotes and the chat address.
        if (appPrefix == null)
            appPrefix = "ct";

        final ImageView avatarView = (ImageView) findViewById(R.id.imageAvatar);
        // The lookup returns either a full http(s) URL, another value that is used as an id, or
        // null; the three branches below load the URL as it is, build a picture URL from the id,
        // or show the default avatar.
        String avatarUrl = XmppConnectionService.getAvatarUrl(appPrefix + remoteId, getApplicationContext(), "large");
        if (avatarUrl != null && avatarUrl.startsWith("http")) {
            // The custom target overrides setResource so the loaded bitmap is shown as a circle
            // instead of a square.
            Glide.with(IncomingCallActivity.this).load(avatarUrl).asBitmap().centerCrop().placeholder(R.drawable.default_avatar_large).dontAnimate().into(new BitmapImageViewTarget(avatarView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(IncomingCallActivity.this.getApplicationContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    avatarView.setImageDrawable(circularBitmapDrawable);
                }
            });
        }else if (avatarUrl != null){
            Glide.with(IncomingCallActivity.this).load("https://graph.facebook.com/v2.5/"+avatarUrl+"/picture?type=large").asBitmap().centerCrop().placeholder(R.drawable.default_avatar_large).dontAnimate().into(new BitmapImageViewTarget(avatarView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(IncomingCallActivity.this.getApplicationContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    avatarView.setImageDrawable(circularBitmapDrawable);
                }
            });
        }else{
            Glide.with(IncomingCallActivity.this).load(R.drawable.default_avatar_large).placeholder(R.drawable.default_avatar_large).into(avatarView);
        }

        final TextView textLabel = (TextView) findViewById(R.id.textLabel);

        if (videoCall) {
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore_video);
            findViewById(R.id.imageBtnAccept).setBackgroundResource(R.drawable.ic_accept_video);
        } else {
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore);
            findViewById(R.id.imageBtnAccept).setBackgroundResource(R.drawable.ic_accept);
        }

        textLabel.setText(remoteName);

        // The observer records the ring volume and ringer mode now; a later change to either stops
        // the ringing.
        volumeObserver = new RingerObserver(this, new Handler());
        // Registered on the whole system settings tree with descendants because onChange compares
        // the values itself instead of checking which URI changed; stopRinging unregisters it.
        getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // With notifications on, the ringtone preference decides: an empty setting turns sound
            // off, "default" keeps the system ringtone, and any other value is parsed as a URI; a
            // failed read falls back to "default".
            boolean notificationEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_notification", true);
            if (notificationEnabled) {
                String ringtoneSetting = "";
                try{
                    ringtoneSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("notification_ringtone_audiovideo", "");
                }catch (Exception e){
                    ringtoneSetting = "default";
                }
                if (ringtoneSetting != null && ringtoneSetting.equals(""))
                    notificationEnabled = false;
                else if (ringtoneSetting != null && !ringtoneSetting.equals("default")) {
                    notification = Uri.parse(ringtoneSetting);
                }
            }
            ringtonePlayer = new MediaPlayer();
            // The data source is set even during quiet hours; the player is released only in
            // onDestroy.
            ringtonePlayer.setDataSource(this, notification);

            if(!isQuietHours()){

                final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                ringerMode = am.getRingerMode();
                // Sound plays only in normal mode with sound enabled, but vibration depends on the
                // ringer mode alone, so vibrate mode still vibrates when sound is disabled; normal
                // mode with sound disabled gives neither.
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL && notificationEnabled) { //Sound mode
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    ringtonePlayer.setLooping(true);
                    ringtonePlayer.prepare();
                    ringtonePlayer.start();
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) { //Vibration
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                    // Off and on durations in ms: start at once, buzz 2 s, pause 1 s, buzz 2 s,
                    // pause 1 s; repeat index 1 loops from the first buzz until cancel is called.
                    long[] pattern = {0, 2000, 1000, 2000, 1000};
                    vibrator.vibrate(pattern, 1);
                } //Else: silent mode
            }
        } catch (Exception ignored) {
        }

        // Cancelling first keeps a countdown left by an earlier incoming call from also firing a
        // missed-call summary.
        cancelCallTimer();
        callTimer = new Timer();
        MissedCallTask missedCallTask = new MissedCallTask();
        missedCallTask.remoteName = remoteName;
        missedCallTask.remoteId = remoteId;
        missedCallTask.context = getApplicationContext();

        // If no button is pressed within the delay, MissedCallTask records a missed call and
        // closes the screen; accept and ignore cancel the timer before it fires.
        callTimer.schedule(missedCallTask, 20000); //20 seconds

    }

    /**
     * Both settings and the current time are reduced modulo one day in ms to a time of day.
     * Example: a start of 22:00 (79,200,000) and an end of 07:00 (25,200,000) give end < start, so
     * the window wraps midnight, and 23:30 (84,600,000) counts as quiet because it is after the
     * start. Bounds are exclusive, and equal start and end never give quiet hours.
     */
    public boolean isQuietHours() {

        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enable_quiet_hours", false)){

            long quietHourStart = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("quiet_hours_start", 0)) % 86400000;
            long quietHourEnd = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("quiet_hours_end", 0)) % 86400000;

            long currentTime = Calendar.getInstance().getTimeInMillis() % 86400000;

            if (quietHourEnd < quietHourStart) {
                // Quiet hours span midnight
                return (currentTime > quietHourStart || currentTime < quietHourEnd);
            } else {
                return (currentTime > quietHourStart && currentTime < quietHourEnd);
            }

        }else{ //Setting is not active, so disable Quite Hours.
            return false;
        }


    }

    /**
     * Stops ringing and the missed-call timer before answering so the timeout cannot fire during
     * the response. On success it picks an optional softPhone id, starts the call session,
     * releases the wakeful intent, clears the remote from invalidRemotes and finishes. On an
     * INVALID_REMOTE error it stamps the remote with the current time instead and finishes.
     */
    public void acceptCall(View v) {

        // Posts "You were on call." at once, before the response to the call is known.
        sendCallSummary(remoteName, remoteId, false, getApplicationContext(), appPrefix);

        // Disabling the button keeps a second tap from sending a second response.
        v.setEnabled(false);
        ringing = false;
        stopRinging();
        cancelCallTimer();

        ((TextView) findViewById(R.id.textLabel)).setText("Connecting to " + remoteName);

        v.setVisibility(View.INVISIBLE);

        findViewById(R.id.imageBtnIgnore).setVisibility(View.INVISIBLE);

        CallService.getDefaultInstance().callResponse(remoteId, true, this, appPrefix, new CallService.Callback() {
            @Override
            public void onSuccess() {

                // softPhone is chosen only for the "ct" prefix: the stored userId if the remote
                // isCtUser; otherwise, including when that userId is missing, the stored userIdFB
                // if the remote is not isFbUser and remoteId is all digits. Example: a remote that
                // is neither, with id "12345", gets userIdFB, while "ab12" gets null.
                String softPhone = null;
                if(appPrefix.equals("ct")) {
                    ContactStore contactStore = ContactStore.getInstance(getApplicationContext());
                    boolean isCT = contactStore.isCtUser(remoteId);
                    if (isCT)
                        softPhone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);
                    if (softPhone == null) {
                        boolean isFB = contactStore.isFbUser(remoteId);
                        if (!isFB)
                            softPhone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userIdFB", null);
                        if (softPhone != null && !Pattern.matches("[0-9]+", remoteId)) softPhone = null;
                    }
                }

                CallService callService = CallService.getDefaultInstance();
                callService.start(remoteId, videoCall, IncomingCallActivity.this, softPhone,new CallService.Callback() {
                    @Override
                    public void onError(Exception ex) {

                    }

                    @Override
                    public void onSuccess() {

                    }
                });
                CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent); //Releasing the acquired wakelock
                if(XmppConnectionService.invalidRemotes != null){
                    XmppConnectionService.invalidRemotes.remove(appPrefix+remoteId);
                }
                finish();
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                // Only the exact message INVALID_REMOTE marks the remote, with the current time as
                // the value; other errors only finish.
                if(ex.getMessage() != null && ex.getMessage().equals("INVALID_REMOTE")){
                    if(XmppConnectionService.invalidRemotes != null){
                        XmppConnectionService.invalidRemotes.put(appPrefix+remoteId, new Date(System.currentTimeMillis()));
                    }
                }
                CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent); //Releasing the acquired wakelock
                finish();
            }
        });
    }

    /**
     * Finishes at once without waiting for the response; its callbacks only update
     * invalidRemotes.
     */
    public void ignoreCall(View v) {
        // Declining is summarised as a missed call, with the video wording when videoCall is set.
        sendCallSummary(remoteName, remoteId, true, getApplicationContext(), appPrefix);
        v.setEnabled(false);
        stopRinging();
        ringing = false;
        cancelCallTimer();


        // Resets the call status to "N", as the timeout also does.
        CallUtils.setCallStatus("N", getApplicationContext());

        CallService.getDefaultInstance().callResponse(remoteId, false, this, appPrefix, new CallService.Callback() {
            @Override
            public void onSuccess() {
                if(XmppConnectionService.invalidRemotes != null){
                    XmppConnectionService.invalidRemotes.remove(appPrefix+remoteId);
                }
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                if(ex.getMessage() != null && ex.getMessage().equals("INVALID_REMOTE")){
                    if(XmppConnectionService.invalidRemotes != null){
                        XmppConnectionService.invalidRemotes.put(appPrefix+remoteId, new Date(System.currentTimeMillis()));
                    }
                }
            }
        });
        CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent); //Releasing the acquired wakelock
        finish();

    }

    /**
     * Leaving the screen while the display is on, for example by switching apps, dismisses it:
     * ringing stops and the screen closes without any call response. If the display went off
     * instead, the screen stays open and keeps ringing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (ringing && powerManager.isScreenOn()) {
            stopRinging();
            CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent); //Releasing the acquired wakelock
            finish();
        }
    }

    /**
     * Left empty, so Back cannot dismiss the call; only the buttons, the timer or onStop end it.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The player is released here rather than in stopRinging, so it exists for the screen's whole
     * lifetime.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Can run several times, from the observer, the buttons, the timer or onStop; the isPlaying
     * check stops the player only while it is still playing.
     */
    private void stopRinging() {
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL && ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE && vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Builds the chat address as prefix + id + "@" + the stored XMPP_SERVER, so "ct" and "42" with
     * server "host" give "ct42@host". It then starts XmppConnectionService with a CHAT_MESSAGE
     * intent that carries the summary text.
     */
    public static void sendCallSummary(String remoteName, String remoteId, boolean missedCall, Context context, String appPrefix){

        remoteId = appPrefix + remoteId+"@"+PreferenceManager.getDefaultSharedPreferences(context).getString("XMPP_SERVER","");
        String bodyText = "You were on call.";
        if(missedCall){
            bodyText = "You missed call.";
            if(videoCall) bodyText = "You missed video call.";
        }

        if (bodyText != null && !bodyText.equals("")) {

            Intent i = new Intent(context, XmppConnectionService.class);
            i.setAction("CHAT_MESSAGE");
            i.putExtra("remoteId", remoteId);
            i.putExtra("remoteName", remoteName);
            i.putExtra("body", bodyText);
            context.startService(i);

        }

    }

    private void sendMissedCallSummary(String remoteName, String remoteId) {
        sendCallSummary(remoteName, remoteId, true, getApplicationContext(), appPrefix);
    }

    /**
     * A cancelled Timer cannot schedule again, which is why onCreate builds a new one after
     * calling this.
     */
    public static void cancelCallTimer() {
        if (callTimer != null) {
            callTimer.cancel();
        }
    }

    /**
     * Runs on the Timer's background thread, not the UI thread; onCreate sets its fields before
     * scheduling it. It records a missed call, resets the call status to "N", stops ringing and
     * closes the screen.
     */
    class MissedCallTask extends TimerTask {

        public String remoteName;
        public String remoteId;
        public Context context;

        @Override
        public void run() {
            sendMissedCallSummary(remoteName, remoteId);

            CallUtils.setCallStatus("N", context);
            ringing = false;
            stopRinging();
            finish();
        }
    };

    /**
     * Called when the user leaves the screen, for example with Home. It decrements the shared
     * counter, and when the counter drops to -1 it sets the app offline and resets the counter to
     * 0; for example, a counter of 0 becomes -1 and triggers setOffline.
     */
    @Override
    protected void onUserLeaveHint() {

        ConversationsBaseActivity.activityResultCount--;
        if (ConversationsBaseActivity.activityResultCount == -1) {
            ConversationsBaseActivity.setOffline(IncomingCallActivity.this);
            ConversationsBaseActivity.activityResultCount = 0;
        }

    }

    /**
     * An inner class, so it can call the enclosing activity's stopRinging; the values it records
     * at construction are the baseline for every later comparison.
     */
    public class RingerObserver extends ContentObserver {
        Context context;
        int volumeLevel;
        int ringerMode;

        public RingerObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volumeLevel = am.getStreamVolume(AudioManager.STREAM_RING);
            ringerMode = am.getRingerMode();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume = am.getStreamVolume(AudioManager.STREAM_RING);

            // Any difference from the recorded baseline stops ringing, for example a change from
            // normal to vibrate or a ring volume drop from 5 to 4; other settings changes leave
            // both equal and do nothing.
            if (am.getRingerMode() != ringerMode || volume != volumeLevel) {
                IncomingCallActivity.this.stopRinging();
            }

        }

    }
}
