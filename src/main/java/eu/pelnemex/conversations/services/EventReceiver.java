package eu.pelnemex.conversations.services;

import android.content.Context;
import android.content.Intent;

/**
 * App events that need the chat service running again.
 */
public class EventReceiver {

	/** After an app update the service is started again, so chats keep arriving. */
	public static void onPackageReplaced(Context context) {
		context.startService(new Intent(context, XmppConnectionService.class));
	}
}
