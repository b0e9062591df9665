/*
 * Saves the "referrer" string extra of a received intent into default shared preferences, with the
 * "referrer=" text removed.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");		
		if (referrer != null) {
			Log.w("TEST", "Referrer is: " + referrer);
			// Values containing utm_source are skipped; replace removes every "referrer=", so
			// "referrer=abc" is stored as "abc".
			if (referrer.contains("referrer=") && !referrer.contains("utm_source")) {
				referrer = referrer.replace("referrer=", "");
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("referrer", referrer).apply();
			}
		}
	}
}
