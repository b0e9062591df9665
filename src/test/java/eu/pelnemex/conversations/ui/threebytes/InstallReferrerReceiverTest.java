/*
 * Robolectric test that broadcasts INSTALL_REFERRER intents to this app and reads back what its
 * receiver stored under "referrer" in the default SharedPreferences.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast only to this package, idles the main looper so the receiver runs, then
     * returns the stored referrer, or null if none was stored.
     */
    private String receive(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", referrer));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("referrer", null);
    }

    @Test
    public void storesTheCleanedReferrerAndIgnoresUtmSource() {
        // Order matters: the first call proves a referrer with utm_source stores nothing, so the
        // second proves a plain referrer is stored as given.
        assertNull(receive("utm_source=google&referrer=ct42"));
        assertEquals("ct42", receive("referrer=ct42"));
    }
}
