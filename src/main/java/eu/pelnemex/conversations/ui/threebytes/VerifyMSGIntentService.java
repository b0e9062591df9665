/*
 * Handles intents passed on by VerifyMSGReceiver under a wake lock. A package-replaced intent is
 * forwarded to EventReceiver, and an incoming SMS is checked against the stored verification code
 * and the user's number. On a match the number is registered with CallService. Success marks it
 * verified in preferences, posts a notification and broadcasts ACTION_STRING_FINISH so an open
 * RegistrationActivity can finish; failure posts an error notification. Each exit path calls
 * completeWakefulIntent so the wake lock is released.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.colntok.voicecall.R;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.AppConfig;
import eu.pelnemex.conversations.utils.DeviceInfo;
import eu.pelnemex.conversations.services.EventReceiver;

public class VerifyMSGIntentService extends IntentService {


    public VerifyMSGIntentService() {
        super("VerifyMSGIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try
        {
            Bundle extras = intent.getExtras();
            // Intents without extras are dropped, but the receiver's wake lock is still released.
            if(extras==null){
                VerifyMSGReceiver.completeWakefulIntent(intent);
                return;
            }

            Context context = getApplicationContext();

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                EventReceiver.onPackageReplaced(context);
                VerifyMSGReceiver.completeWakefulIntent(intent);
                return;
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String mobileVerifiedLocal = pref.getString("mobileverified", "N");
            // SMS are only examined while the number is not yet verified.
            if (mobileVerifiedLocal.equals("N")) {
                int verifyCode = pref.getInt("verifyCode", 0);

                Object[] pdus = (Object[]) extras.get("pdus");
                // Only the first PDU is decoded, so the compared body is just the first part of a
                // multi-part message.
                SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
                String address = msg.getOriginatingAddress();
                final String message = msg.getMessageBody();

                // Prefers the static number RegistrationActivity set in this process and falls
                // back to the saved one when that field is null.
                String trimmedNumber =  RegistrationActivity.mobileNumber != null ? RegistrationActivity.mobileNumber : pref.getString("mymobile", "");
                // Leading zeros are removed as in checkInboxForCode; an empty number throws, and
                // the catch below swallows it.
                while (trimmedNumber.charAt(0) == '0') {
                    trimmedNumber = trimmedNumber.substring(1);
                }
                // The body must exactly match the text RegistrationActivity sends with the stored
                // code.
                if (address.contains(trimmedNumber) && message.equals("Video Calling : Registration will be Completed automatically " + verifyCode)) {
                    // Only "+" is removed here, then the last 10 characters are kept.
                    String detectedMobile = address.replace("+", "");
                    if (detectedMobile.length() > 10) {
                        detectedMobile = detectedMobile.substring(detectedMobile.length() - 10);
                    }

                    // Verification is recorded only after the call service accepts the
                    // registration.
                    registerWithCallService(detectedMobile);
                }
            }
        }catch (Exception e){

        }
        // Reached after both success and a caught exception, releasing the wake lock.
        VerifyMSGReceiver.completeWakefulIntent(intent);

    }


    public void showResultNotification(Context context, Intent intent, boolean isSuccess) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent landingIntent = new Intent(this, LandingActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent to LandingActivity
        // and updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, landingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));


        if(isSuccess){
            b.setContentTitle("Registration successful")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Mobile number verified"))
                    .setContentText("Mobile number verified");
        }else {
            b.setContentTitle("Registration unsuccessful")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Please try again"))
                    .setContentText("Please try again");
        }

        b.setContentIntent(pendingIntent);

        Notification n = b.build();
        // FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 111 makes a newer result replace the earlier notification rather than
        // stacking.
        notificationManager.notify(111, n);


    }

    private void registerWithCallService(final String phone) {
        String deviceId = DeviceInfo.getDeviceId(getApplicationContext());

        // Registers the detected number together with this device's id; the callback decides which
        // notification is shown.
        CallService.getDefaultInstance().registerForChat(phone, deviceId, null, null, "YOUR_SENDER_ID", AppConfig.appKey, this,
                new CallService.Callback() {
                    @Override
                    public void onSuccess() {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = pref.edit();

                        // These are the keys RegistrationActivity reads, so reopening it
                        // afterwards returns the number at once.
                        edit.putString("mobileverified", "Y");
                        edit.putString("mymobile", phone);
                        edit.putString("userId", phone);
                        edit.commit();

                        showResultNotification(getApplicationContext(), null, true);

                        Intent intent = new Intent();
                        // Received by RegistrationActivity's finishReceiver when it is registered,
                        // which reads the userId extra.
                        intent.setAction("ACTION_STRING_FINISH");
                        intent.putExtra("userId", phone);

                        sendBroadcast(intent);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Failure leaves preferences unverified, so a later matching SMS can try
                        // again.
                        e.printStackTrace();
                        showResultNotification(getApplicationContext(), null, false);
                    }
                });
    }

}
