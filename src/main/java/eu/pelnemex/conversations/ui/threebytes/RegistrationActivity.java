/*
 * Collects the user's phone number and sends an SMS with a random code to that number.
 * Registration is confirmed when a matching message turns up in the inbox, when a broadcast from
 * VerifyMSGIntentService arrives, or when the device's line number matches. Progress is kept in
 * default SharedPreferences keys (mobileverified, smssent, mymobile, verifyCode, userId) and in
 * static fields that the SMS service also reads. A two-minute timer rechecks the inbox and, when
 * nothing matched, resets smssent so the user can send again. Each confirming path ends in
 * finishWithUserId, which returns the number as the activity result and finishes.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.colntok.voicecall.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RegistrationActivity extends Activity {

    EditText mobileInput;
    TextView statusText;
    Button registerButton;
    VerificationTimeoutTask timeoutTask;
    public static Timer timeoutTimer;
    public static boolean finished = false;
    Typeface mediumTypeface;

    /**
     * Static, so these values outlive a single activity instance; VerifyMSGIntentService reads
     * mobileNumber, and deviceNumber is filled only by checkInboxForCode.
     */
    public static String mobileNumber,mobileVerified,smsSent, deviceNumber;
    private String userId = null;
    private int verifyCode;
    private String detectedMobile =null;
    private boolean receiverRegistered = false;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored "Y" means verification already completed, so the saved number is returned at
        // once without setting up the form.
        mobileVerified = pref.getString("mobileverified", "N");
        if (mobileVerified.equals("Y")){
            finishWithUserId(pref.getString("mymobile",null));

        }else {
            userId = mobileNumber = pref.getString("mymobile", "");
            smsSent = pref.getString("smssent","N");

            mobileInput = (EditText) findViewById(R.id.txtMobile);
            statusText = (TextView) findViewById(R.id.txtMsg);

            registerButton = (Button) findViewById(R.id.btnRegister);
            Typeface regularTypeface = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
            mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
            statusText.setTypeface(regularTypeface);
            mobileInput.setTypeface(mediumTypeface);
            registerButton.setTypeface(mediumTypeface);

            // Three UI states: nothing sent yet, already verified, or an SMS sent and still
            // waiting, which locks both the input and the button.
            if(smsSent.equals("N") && mobileVerified.equals("N")){
                statusText.setText("Enter your phone number and stay back, we will notify once you get verification code");
            }else if(mobileVerified.equals("Y")){
                mobileInput.setEnabled(false);
                statusText.setText("Welcome, Registration is successful!");
            }else {
                registerButton.setEnabled(false);
                mobileInput.setEnabled(false);
                statusText.setText("Verification in process, please wait...\nif you not receive SMS, try after 2 minutes");
            }

            verifyCode = pref.getInt("verifyCode", 0);

            // A non-zero stored code means an SMS was sent earlier, so the inbox is searched again
            // in case the reply arrived while the activity was closed.
            if(verifyCode!=0) {
                boolean verified = checkInboxForCode();
                if (verified) {

                    SharedPreferences.Editor edit = pref.edit();

                    edit.putString("mobileverified", "Y");
                    edit.putString("mymobile", detectedMobile);
                    edit.putString("userId", detectedMobile);

                    edit.commit();

                    userId = detectedMobile;


                    // saveMobileNumber rewrites mymobile and userId from the cleaned mobileNumber,
                    // not detectedMobile, and then finishes; finish() does not return early, so
                    // the rest of onCreate still runs.
                    saveMobileNumber();
                }
            }

            if(!mobileNumber.equals("")){
                mobileInput.setText(mobileNumber);
                if(smsSent.equals("Y")){
                    registerButton.setText("Please Wait...");
                }else {
                    registerButton.setText("Continue");
                }

            }else{
                // deviceNumber is a line number only if an earlier checkInboxForCode call in this
                // process reached its telephony step.
                if(deviceNumber!=null){
                    mobileInput.setText(deviceNumber);
                }

                registerButton.setText("Register");

                if(smsSent.equals("Y")){
                    mobileInput.setEnabled(false);
                }
            }
            // The timer lives in a static field, so an activity reopened while a timeout is
            // pending reuses it instead of scheduling a second one.
            if(timeoutTimer==null) {
                timeoutTimer = new Timer();
                timeoutTask = new VerificationTimeoutTask();
                // 2 * 60 * 1000 = 120000 ms, two minutes.
                timeoutTimer.schedule(timeoutTask, 2 * 60 * 1000);
            }



        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finished = true ;
        // The receiver is registered only in sendVerificationSms, and unregistering one that is
        // not registered throws IllegalArgumentException, hence the flag.
        if (receiverRegistered) {
            unregisterReceiver(finishReceiver);
            receiverRegistered = false;
        }
        // Cancelling here keeps a pending timeout from touching the views of a destroyed activity.
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        finished = true ;


    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent carrying mobileverified=Y completes registration with the current static
        // mobileNumber.
        mobileVerified = intent.getStringExtra("mobileverified");

        if(mobileVerified.equals("Y")){
            saveMobileNumber();
        }

    }

    private boolean sendVerificationSms() {


        // Listens for the ACTION_STRING_FINISH broadcast that VerifyMSGIntentService sends after a
        // successful registration; the flag prevents registering twice.
        if (null != finishReceiver && !receiverRegistered) {
            IntentFilter filter = new IntentFilter("ACTION_STRING_FINISH");
            registerReceiver(finishReceiver, filter);
            receiverRegistered = true;
        }

        if(verifyCode==0) {
            // nextInt(8888) yields 0..8887, so the code lies in 1111..9998 and always has four
            // digits; an existing code is reused on resend so older messages still match.
            verifyCode = (new Random()).nextInt(8888) + 1111;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int smsTry = pref.getInt("smsTry",0);

        SmsManager smsManager = SmsManager.getDefault();
        String msg = "Video Calling : Registration will be Completed automatically "+verifyCode ;

        // The message goes to the user's own entered number, and the reply is later matched by
        // sender address and exact body text.
        smsManager.sendTextMessage(mobileNumber, null, msg, null, null);

        SharedPreferences.Editor edit = pref.edit();
        // Saving smssent, the number and the code lets onCreate, the timeout task and
        // VerifyMSGIntentService continue verification after the activity is recreated.
        edit.putString("smssent", "Y");
        edit.putString("mymobile", mobileNumber);
        edit.putInt("verifyCode", verifyCode);
        edit.putInt("smsTry",smsTry+1);
        edit.commit();
        statusText.setText("Verification in process, please wait...\n if you not receive SMS, try after 2 minutes");
        registerButton.setClickable(false);

        // Restarting the timer makes the two-minute window count from this send.
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTask = new VerificationTimeoutTask();
        timeoutTimer.schedule(timeoutTask,2*60*1000 );

        return false;
    }



    public void onClickRegister(View v){
        mobileNumber = mobileInput.getText().toString();

        // The only checks are non-empty and at least 7 characters; the characters themselves are
        // not examined here.
        if(mobileNumber!=null && !mobileNumber.equals("") && mobileNumber.length() >=7 ) {

            if (mobileVerified.equals("N")) {
                registerButton.setClickable(false);
                registerButton.setTypeface(mediumTypeface);
                registerButton.setEnabled(false);
                registerButton.setText("Please wait");

                // When an SMS is already out, only the status changes; the timeout task later
                // resets smssent so a new send becomes possible.
                if (smsSent.equals("N")) {
                    mobileInput.setEnabled(false);
                    sendVerificationSms();
                } else {
                    statusText.setText("Verification in process, please wait...\n if you not receive SMS, try after 2 minutes");
                }
            }else{

                saveMobileNumber();
            }
        }
        else
        {
            Toast.makeText(this,"please enter your valid mobile no(min 7 digit) without contry code", Toast.LENGTH_LONG).show();
        }
    }

    public void saveMobileNumber(){
        // \W strips everything except letters, digits and underscore, then only the last 10
        // characters are kept: "+1 (555) 123-4567" becomes "15551234567", then "5551234567".
        mobileNumber = mobileNumber.replaceAll("\\W","");

        if(mobileNumber.length()>10){
            mobileNumber=mobileNumber.substring(mobileNumber.length()-10);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("mymobile", mobileNumber);
        edit.putString("userId", mobileNumber);
        edit.commit();

        userId = mobileNumber;

        finishWithUserId(userId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back-key branch is empty, so every key, back included, gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs once on the Timer's background thread, which is why view changes are posted with
     * runOnUiThread.
     */
    class VerificationTimeoutTask extends TimerTask {
        @Override
        public void run() {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Does nothing more than reset state once verification is already recorded.
            if(pref.getString("mobileverified", "N").equals("N")) {
                boolean verified = checkInboxForCode();
                if (verified) {

                    SharedPreferences.Editor edit = pref.edit();

                    edit.putString("mobileverified", "Y");
                    edit.putString("mymobile", detectedMobile);
                    edit.putString("userId", detectedMobile);
                    edit.commit();

                    userId = detectedMobile;


                    finishWithUserId(userId);



                } else {
                    // No match: smssent is cleared in both preferences and the static field, and
                    // the form is unlocked so the user can send again.
                    pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("smssent", "N");
                    edit.commit();
                    smsSent = "N";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mobileInput.setEnabled(true);
                            registerButton.setEnabled(true);
                            registerButton.setClickable(true);
                            registerButton.setText("Continue");
                        }
                    });
                }
            }
            // On every run smssent is reset and the timer is dropped, so a new timeout exists only
            // after sendVerificationSms or a fresh onCreate.
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("smssent", "N");
            edit.commit();
            if(timeoutTimer!=null){
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

        }
    }

    /**
     * Unregisters itself before finishing so receiverRegistered stays accurate, then returns the
     * userId extra that the service put in the broadcast.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(finishReceiver);
            receiverRegistered = false;
            finishWithUserId(intent.getExtras().getString("userId", null));
        }
    };

    /**
     * A null userId still sets RESULT_OK but with no data intent; inside a parent activity the
     * result goes to the parent instead.
     */
    private void finishWithUserId(String userId) {
        Intent intentData = null;
        if(userId!=null) {
            intentData = new Intent();
            intentData.putExtra("userId", userId);
        }

        if (getParent()==null){
            setResult(Activity.RESULT_OK, intentData);
        }
        else {
            getParent().setResult(Activity.RESULT_OK,intentData);
        }

        // Cancelling the timer keeps a later timeout from running against the finished activity.
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        finish();
    }

    /**
     * Returns true if one of the newest inbox messages comes from the entered number with the
     * exact code text, or, failing that, if the device line number matches the entered number; on
     * success it fills detectedMobile. Any exception ends the search with the found value so far.
     */
    private boolean checkInboxForCode() {

        Context context = getApplicationContext();
        boolean found = false;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String mobileVerifiedLocal = pref.getString("mobileverified", "N");

            // Already verified returns false without reading the inbox.
            if (mobileVerifiedLocal.equals("N")) {

                verifyCode = pref.getInt("verifyCode", 0);

                Uri uriSms = Uri.parse("content://sms/inbox");
                // Newest messages first, so the loop limit keeps the most recent ones.
                Cursor cur = getContentResolver().query(uriSms, null, null, null, "date DESC");

                int totalSMS = cur.getCount();
                if (cur.moveToFirst()) {
                    // Only the newest 21 messages are checked
                    for (int i = 0; i < totalSMS && i <= 20; i++) {
                        String address = cur.getString(cur.getColumnIndex("address"));
                        String smsData = cur.getString(cur.getColumnIndexOrThrow("body"));

                        String trimmedNumber = mobileNumber;
                        // Leading zeros are stripped so a local "0555123456" still matches an
                        // international sender through contains; an empty or all-zero number makes
                        // charAt throw, which the catch turns into false.
                        while (trimmedNumber.charAt(0) == '0') {
                            trimmedNumber = trimmedNumber.substring(1);
                        }

                        // The body must equal, character for character, the text
                        // sendVerificationSms sends with the stored code.
                        if (address.contains(trimmedNumber) && smsData.equals("Video Calling : Registration will be Completed automatically " + verifyCode)) {

                            detectedMobile = address;
                            detectedMobile = detectedMobile.replace("+", "");
                            // A sender "+445551234567" becomes "445551234567" and then
                            // "5551234567" below.
                            detectedMobile = detectedMobile.replaceAll("\\W", "");

                            if (detectedMobile.length() > 10) {
                                detectedMobile = detectedMobile.substring(detectedMobile.length() - 10);
                            }

                            found = true;
                            break;
                        }
                        // The cursor is advanced by hand, since the loop counter only limits the
                        // count.
                        cur.moveToNext();

                    }

                }
                cur.close();

                if (!found) {

                    // Fallback that uses the phone number the SIM reports for this device.
                    TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

                    deviceNumber = tMgr.getLine1Number();
                    if (deviceNumber != null) {
                        // A line number that is not all digits, such as one starting with "+",
                        // makes parseLong throw, and the catch then returns false.
                        if (deviceNumber.equals("") || Long.parseLong(deviceNumber) == 0) {
                            return false;
                        }
                        if (deviceNumber.length() > 7 && Long.parseLong(deviceNumber) > 0) {
                            // Keeps the last 7 digits, for example "15551234567" becomes
                            // "1234567", which must then appear inside the entered number.
                            deviceNumber = deviceNumber.substring(deviceNumber.length() - 7);
                        }

                        if (mobileNumber.contains(deviceNumber)) {
                            found = true;
                        }
                    }
                }


                // A fallback accepts the entered number, cleaned as the sender's number above
                if (found && detectedMobile == null) {
                    detectedMobile = mobileNumber.replaceAll("\\W", "");
                    if (detectedMobile.length() > 10) {
                        detectedMobile = detectedMobile.substring(detectedMobile.length() - 10);
                    }
                }
            }
        } catch (Exception ex) {

        }

        return found;

    }

}
