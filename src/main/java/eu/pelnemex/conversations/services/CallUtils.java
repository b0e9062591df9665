/*
 * Keeps an in-app call flag in the default shared preferences, reads the phone's own call state,
 * looks up stored contact names, and posts the two friend-request notifications. Both notification
 * methods go through one private helper. It creates the channel where needed, builds a tap intent
 * for the given activity and posts under a fixed id.
 */
package eu.pelnemex.conversations.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.colntok.voicecall.R;

import eu.pelnemex.conversations.persistence.ContactStore;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.PendingInviteContactActivity;

/**
 * Call state flags, contact names and the friend-request notifications.
 */
public class CallUtils {

	/**
	 * Channel id shared by both notifications; on API 26 and up the channel is registered before
	 * every post.
	 */
	private static final String CHANNEL = "friend_requests";
	/**
	 * Each id serves as both the notification id and the PendingIntent request code, so each kind
	 * replaces its own earlier notice and keeps a separate tap intent.
	 */
	private static final int INVITE_ACCEPTED_ID = 777001;
	private static final int FRIEND_REQUEST_ID = 777002;

	/** "Y" while the app is in a call (ringing, connecting or talking), else "N". */
	public static String getCallStatus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("CALL_STATUS", "N");
	}

	public static void setCallStatus(String yn, Context context) {
		// commit() writes to disk before returning, rather than in the background.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CALL_STATUS", yn).commit();
	}

	/** "Y" while the phone itself rings or is in a call, else "N". */
	public static String getPhoneCallStatus(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Ringing and off-hook both count as "Y"; a missing telephony service counts as idle.
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE ? "Y" : "N";
		} catch (SecurityException e) {
			// Reading the call state may need the phone-state permission; without it the phone is
			// treated as idle.
			return "N";
		}
	}

	/** The stored name of a contact (bare id or address); null when the contact is not known. */
	public static String getContactName(String id) {
		// With no store at hand, or a null id, no lookup is made and null comes back.
		ContactStore store = ContactStore.peekInstance();
		if (store == null || id == null) {
			return null;
		}
		return store.getName(id);
	}

	public static void notifyInviteAccepted(Context context, String name) {
		notify(context, INVITE_ACCEPTED_ID, "Friend request accepted",
				inviteAcceptedText(name), ConversationActivity.class);
	}

	/** The notice that name accepted the user's friend request. */
	public static String inviteAcceptedText(String name) {
		return name + " accepted your friend request.";
	}

	public static void notifyFriendRequest(Context context) {
		notify(context, FRIEND_REQUEST_ID, "Friend request",
				"You have a new friend request.", PendingInviteContactActivity.class);
	}

	private static void notify(Context context, int id, String title, String text, Class<?> activity) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; registering the same id again does not add
		// a second channel.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Friend requests",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, activity);
		// NEW_TASK lets a non-activity context start the screen; SINGLE_TOP with CLEAR_TOP reuses
		// a running instance, which then gets the intent through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code instead of
		// keeping the old one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		manager.notify(id, builder.build());
	}
}
