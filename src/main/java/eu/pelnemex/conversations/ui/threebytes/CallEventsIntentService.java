/*
 * Dispatches pushed events by their "type" extra: call answers and incoming calls, friend invites,
 * chat messages, preference updates, moving a contact after an app update, and live-talk start or
 * notifications. Handlers read and update contact state in ContactStore and call status through
 * CallUtils. They pass results on as service starts, activity launches, broadcasts or
 * notifications. As an IntentService it handles one intent at a time on a background thread, so
 * handlers run in arrival order and may block. The static videoEnabled flag is the only state the
 * class holds, and it is written on each incoming call that gets shown.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quaviro.livetalk.MainActivity;
import com.colntok.voicecall.R;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.services.CallUtils;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.ui.FirebaseContactActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.regex.Pattern;

public class CallEventsIntentService extends IntentService {

    /**
     * Set from the "videoStatus" extra of the last incoming call that reaches
     * IncomingCallActivity; Boolean.valueOf turns anything but "true" (any case), including null,
     * into false.
     */
    public static boolean videoEnabled=true;

    public CallEventsIntentService() {
        super("CallEventsIntentService");
    }

    /**
     * An unknown or missing "type" matches no branch, and the intent is dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        if ("CALL_RESPONSE".equals(type)) {
            handleCallResponse(intent);
        } else if("INCOMING_CALL".equals(type)) {
            handleIncomingCall(intent);
        }else if("INVITE_REQUEST".equals(type) || "INVITE_ACCEPT".equals(type)){
            handleInvite(intent);
        }else if("CHAT_MESSAGE".equals(type)){
            handleChatMessage(intent);
        }else if("NOTIFY_PREF".equals(type)){
            handlePreferenceNotify(intent);
        }else if("APP_UPDATED".equals(type)){
            handleAppUpdated(intent);
        }else if("LIVETALK".equals(type)){
            startLiveTalk(intent);
        }else if("NOTIFY_LIVETALK".equals(type)){
            showLiveTalkNotification(intent);
        }
    }

    private void startLiveTalk(Intent intent){
        // Set before the call starts and not reset here, since both callbacks are empty.
        MainActivity.callStarted=true;
        CallService.getDefaultInstance().start(intent.getStringExtra("remoteId"),true, this, null, true, new CallService.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception ex) {
            }
        });
        // Sent as soon as start has been requested, without waiting for either callback.
        sendBroadcast(new Intent("com.quaviro.livetalk.REMOTE_FOUND"));
    }

    private void handlePreferenceNotify(Intent intent){
        // notifytype must be present; every value starting with "pref" stores preferences, and
        // only "prefnotify" also posts a notification, e.g. "prefupdate" only stores.
        String ntype=intent.getStringExtra("notifytype");
        if(ntype.startsWith("pref")){
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor=preferences.edit();
            // Falls back to false when the extra is absent, so a message without it clears the
            // stored flag.
            editor.putBoolean("nearby",intent.getBooleanExtra("nearby",false));
            // PREFIX_DETAILS is overwritten only when the "local" extra is absent and a new value
            // is supplied; otherwise the stored value is kept.
            if(intent.getStringExtra("local")==null && intent.getStringExtra("PREFIX_DETAILS")!=null) {
                editor.putString("PREFIX_DETAILS",intent.getStringExtra("PREFIX_DETAILS"));
            }
            // apply writes to disk asynchronously while the in-memory preferences change at once.
            editor.apply();
        }
        if(ntype.equals("prefnotify")){
            String title=intent.getStringExtra("title");
            String subtitle=intent.getStringExtra("subtitle");
            String datalink=intent.getStringExtra("datalink");
            String newSearch=intent.getStringExtra("searchType");
            NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            Intent openIntent;
            // A non-empty searchType opens FirebaseContactActivity for that search; otherwise a
            // non-empty datalink opens that URL in any viewer; otherwise ConversationActivity
            // opens.
            if(newSearch!=null && !newSearch.equals("")) {
                openIntent=new Intent(this,FirebaseContactActivity.class);
                openIntent.setFlags(openIntent.getFlags()| Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openIntent.putExtra("multiple",true);
                openIntent.putExtra("searchType",newSearch);
                openIntent.putExtra("fromNotification",true);
            }else {
                if (datalink != null && !datalink.equals("")) {
                    openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setData(Uri.parse(datalink));
                } else {
                    openIntent = new Intent(this, ConversationActivity.class);
                    openIntent.setFlags(openIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes an earlier matching pending intent
            // take these new extras.
            PendingIntent pendingIntent=PendingIntent.getActivity(this,0,openIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_person_add_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                    .setContentText(subtitle)
                    .setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            Notification notification=mBuilder.build();
            // A fixed id, so each new preference notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(989898,notification);
        }
    }
    private void handleChatMessage(Intent intent){
        // Contacts are keyed by the JID in remoteJid, while the name fallback looks up remoteId.
        String fromId=intent.getStringExtra("remoteJid");
        String remoteName=intent.getStringExtra("remoteName");
        if(remoteName == null || remoteName.equals("")){
            remoteName=CallUtils.getContactName(intent.getStringExtra("remoteId"));
        }
        ContactStore contactStore=ContactStore.getInstance(getApplicationContext());
        // Messages from blocked senders are dropped unless the JID starts with the
        // "dvtalk2strangers" prefix.
        if(contactStore.isBlocked(fromId) && !fromId.startsWith("dvtalk2strangers")){
            return;
        }
        // An unknown sender is stored with status "1" before the body check, so even an empty
        // message registers the contact.
        if(!contactStore.hasContact(fromId)){
            contactStore.addContact(remoteName,fromId,"1",intent.getStringExtra("fbId"));
        }
        String body=intent.getStringExtra("body");
        if(body == null || body.equals(""))
            return;
        // Pictures from senders who are not friends yet are replaced by a notice
        if(contactStore.hasStatus(fromId,"3") || (!body.startsWith("https://firebasestorage.googleapis.com") && !body.contains(".appspot.com/file/"))) {
            Intent chatIntent = new Intent(this, XmppConnectionService.class);
            chatIntent.setAction("CHAT_MESSAGE");
            chatIntent.putExtra("remoteId", fromId);
            chatIntent.putExtra("remoteName", remoteName);
            chatIntent.putExtra("body", body);
            startService(chatIntent);

        }
        else
        if(contactStore.hasStatus(fromId,"1")) {
            Intent chatIntent = new Intent(this, XmppConnectionService.class);
            chatIntent.setAction("CHAT_MESSAGE");
            chatIntent.putExtra("remoteId", fromId);
            chatIntent.putExtra("remoteName", remoteName);
            chatIntent.putExtra("body","System message: User trying to send picture, accept friend request to receive.");
            startService(chatIntent);
        }
    }
    private void handleInvite(Intent intent){
        String fromId=intent.getStringExtra("remoteId");
        ContactStore contactStore=ContactStore.getInstance(getApplicationContext());
        // The block check uses remoteId, while the contact written below is keyed by remoteJid.
        if(contactStore.isBlocked(fromId)){
            return;
        }
        String msgType=intent.getStringExtra("type");
        String fromJid=intent.getStringExtra("remoteJid");
        String remoteName=intent.getStringExtra("remoteName");
        if(remoteName == null || remoteName.equals("")){
            remoteName=CallUtils.getContactName(intent.getStringExtra("remoteId"));
        }
        if("INVITE_ACCEPT".equals(msgType)){
            // An accept is acted on only while remoteId has status "0"; otherwise nothing happens.
            if(contactStore.hasStatus(fromId,"0")) {
                CallUtils.notifyInviteAccepted(getApplicationContext(),
                        remoteName);
                // Stores the sender under its JID with status "3", then sends the
                // "acceptedname-:-:" marker plus the name through XmppConnectionService as a chat
                // message.
                contactStore.addContact(remoteName, fromJid, "3",intent.getStringExtra("fbId"));
                Intent chatIntent = new Intent(this, XmppConnectionService.class);
                chatIntent.setAction("CHAT_MESSAGE");
                chatIntent.putExtra("remoteId", fromJid);
                chatIntent.putExtra("remoteName", remoteName);
                chatIntent.putExtra("body","acceptedname-:-:"+remoteName);
                chatIntent.putExtra("fbId", intent.getStringExtra("fbId"));
                startService(chatIntent);

            }
        }else
        if("INVITE_REQUEST".equals(msgType)) {
            // Requests from a JID that already has status "1" are ignored, so a repeated request
            // notifies only once.
            if(!contactStore.hasStatus(fromJid,"1")) {
                contactStore.addContact(remoteName, fromJid, "1",intent.getStringExtra("fbId"));
                CallUtils.notifyFriendRequest(getApplicationContext());
                Intent requestIntent=new Intent();
                // Tells any registered receivers that a new request was stored.
                requestIntent.setAction(ConversationsBaseActivity.friendRequestAction);
                sendBroadcast(requestIntent);
            }
        }
    }

    private void handleIncomingCall(Intent intent) {
        String remoteId = intent.getStringExtra("remoteId");
        boolean isBlocked=ContactStore.getInstance(getApplicationContext()).isBlocked(remoteId);
        // Defaults to true, so calls are suppressed until this preference has been written as
        // false.
        boolean hasBeenQuit= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("has_been_quit",true);
        boolean notifyAllCallsBlocked=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notification_allcalls_block",false);
        boolean isFriend=ContactStore.getInstance(getApplicationContext()).hasStatus(remoteId,"3");
        // Calls from blocked callers, calls while the app has been quit, and calls from callers
        // without status "3" are dropped without a summary.
        if(isBlocked || hasBeenQuit || !isFriend)
            return;
        String callerName=intent.getExtras().getString("remoteName");
        if(callerName == null || callerName.equals("")){
            callerName=CallUtils.getContactName(intent.getStringExtra("remoteId"));
        }
        // Busy path: when all-call notifications are blocked, or the app or phone call status is
        // "Y", only a call summary is sent.
        if (notifyAllCallsBlocked || CallUtils.getCallStatus(getApplicationContext()).equals("Y") || CallUtils.getPhoneCallStatus(getApplicationContext()).equals("Y")) {
            IncomingCallActivity.sendCallSummary(callerName, intent.getExtras().getString("remoteId"), true, getApplicationContext(),intent.getExtras().getString("appPrefix"));
            return;
        }
        ContactStore store=ContactStore.getInstance(this);
        String xmpp_server= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("XMPP_SERVER","abc.com");
        Jid jid;
        try {
            if(remoteId.contains("@")){
                jid=Jid.fromString(remoteId);
            }else{
                jid=Jid.fromString(intent.getStringExtra("appPrefix")+remoteId+"@"+xmpp_server);
            }
        } catch (InvalidJidException e) {
            return;
        }
        // Searches the first stored account, so at least one account must exist.
        Conversation conversation=store.findConversation(store.getAccounts().get(0),jid);
        // A muted conversation also gets only a summary, this one built from the raw remoteName
        // extra.
        if(conversation!=null && conversation.isMuted()==true){
            IncomingCallActivity.sendCallSummary(intent.getExtras().getString("remoteName"), intent.getExtras().getString("remoteId"), true, getApplicationContext(),intent.getExtras().getString("appPrefix"));
            return;
        }
        // Status is set to "Y" before launching, so a second incoming call that arrives meanwhile
        // takes the busy path above.
        CallUtils.setCallStatus("Y",getApplicationContext());
        Intent callIntent = new Intent(this, IncomingCallActivity.class);
        callIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
        callIntent.putExtra("remoteName", intent.getStringExtra("remoteName"));
        callIntent.putExtra("videoStatus",intent.getStringExtra("videoStatus"));
        videoEnabled=Boolean.valueOf(intent.getStringExtra("videoStatus"));
        callIntent.putExtra("appPrefix", intent.getStringExtra("appPrefix"));
        // NEW_TASK is needed to start an activity from a service context.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ConversationsBaseActivity.activityResultCount++;
        this.startActivity(callIntent);
    }

    private void handleCallResponse(Intent intent) {
        boolean answered = intent.getBooleanExtra("answered", false);
        // A declined or missing answer resets the call status and broadcasts remoteId with
        // answered=false.
        if (!answered) {
            CallUtils.setCallStatus("N",getApplicationContext());
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction("ACTION_STRING_FINISH");
            broadcastIntent.putExtra("remoteId",intent.getStringExtra("remoteId"));
            broadcastIntent.putExtra("answered",answered);
            sendBroadcast(broadcastIntent);
            return;
        }
        String softPhone = null;
        // Only the "ct" prefix picks a soft-phone id, and other prefixes start the call with null;
        // appPrefix must be present.
        if(intent.getStringExtra("appPrefix").equals("ct")){
            ContactStore contactStore=ContactStore.getInstance(getApplicationContext());
            // A phone contact gets the stored userId.
            if(contactStore.isPhoneContact(intent.getStringExtra("remoteId")))
                softPhone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);
            // Otherwise a known contact gets null, and an unknown one gets userIdFB only if
            // remoteId is all digits, e.g. "4915" keeps it while "ab12" clears it.
            if(softPhone==null) {
                if(contactStore.hasContact(intent.getStringExtra("remoteId")))
                    softPhone = null;
                else
                    softPhone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userIdFB", null);
                String phNumber = intent.getStringExtra("remoteId");
                if ((softPhone != null) && (!Pattern.matches("[0-9]+", phNumber))) {
                    softPhone = null;
                }
            }
        }

        // Video mode comes from OutgoingCallActivity.videoCall. The callbacks capture intent and
        // answered, so they still work if they run after onHandleIntent returns.
        CallService.getDefaultInstance().start(intent.getStringExtra("remoteId"),
                OutgoingCallActivity.videoCall , this, softPhone, new CallService.Callback() {
            @Override
            public void onSuccess() {
                CallUtils.setCallStatus("Y",getApplicationContext());
                Intent broadcastIntent=new Intent();
                broadcastIntent.setAction("ACTION_STRING_FINISH");
                broadcastIntent.putExtra("remoteId",intent.getStringExtra("remoteId"));
                broadcastIntent.putExtra("answered",answered);
                sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(Exception ex) {
                // This broadcast carries no remoteId or answered extras, unlike the other two.
                CallUtils.setCallStatus("N",getApplicationContext());
                Intent broadcastIntent=new Intent();
                broadcastIntent.setAction("ACTION_STRING_FINISH");
                sendBroadcast(broadcastIntent);
            }
        });
    }

    private void handleAppUpdated(Intent intent){
        // The name is looked up by phoneNumber before the phone-number entries are deleted. The
        // contact is then added again as "ct"+remoteId+"@"+server with status "3", e.g. remoteId
        // "42" and server "xs" give "ct42@xs".
        String phoneNumber=intent.getStringExtra("phoneNumber");
        ContactStore contactStore=ContactStore.getInstance(getApplicationContext());
        String remoteId=intent.getStringExtra("remoteId");
        String contactname= CallUtils.getContactName(phoneNumber);
        Log.d("conversations","phoneNumber : "+phoneNumber+", remoteId:"+remoteId+", name : "+contactname);
        // Defaults to an empty string here, unlike handleIncomingCall, so a missing server gives
        // "ct42@".
        String xmpp_server=PreferenceManager.getDefaultSharedPreferences(this).getString("XMPP_SERVER","");

        contactStore.deleteContact(phoneNumber);
        contactStore.deleteNumber(phoneNumber);
        String remoteJId="ct"+remoteId+"@"+xmpp_server;
        contactStore.addContact(contactname, remoteJId, "3",intent.getStringExtra("fbId"));
    }

    private void showLiveTalkNotification(Intent intent){
        String title=intent.getStringExtra("title");
        String subtitle=intent.getStringExtra("subtitle");
        String datalink=intent.getStringExtra("datalink");
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent openIntent;
        // A non-empty datalink opens that URL; otherwise MainActivity receives every extra of this
        // intent, "type" included.
        if(datalink!=null && !datalink.equals("")){
            openIntent=new Intent(Intent.ACTION_VIEW);
            openIntent.setData(Uri.parse(datalink));
        }else{
            openIntent=new Intent(this, MainActivity.class);
            openIntent.putExtras(intent.getExtras());
            openIntent.setFlags(openIntent.getFlags()| Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,openIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                .setContentText(subtitle)
                .setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification=mBuilder.build();
        // Has its own fixed id, so live-talk notifications replace each other but not the
        // preference notification.
        notificationManager.notify(888888,notification);
    }
}
