package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the calling SDK's pushes (action com.threebytes.callapi.EVENT) and hands their extras
 * to CallEventsIntentService under a wake lock. The service intent is kept in wakefulIntent, so
 * the call screen can release the wake lock with completeWakefulIntent once the call is answered,
 * ignored or dismissed.
 */
public class CallEventsBroadcastReceiver extends WakefulBroadcastReceiver {

    public static Intent wakefulIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CallEventsIntentService.class);
        service.putExtras(intent);
        wakefulIntent = service;
        startWakefulService(context, service);
        setResultCode(Activity.RESULT_OK);
    }
}
