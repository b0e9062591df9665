package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import eu.pelnemex.conversations.services.XmppConnectionService;

@RunWith(RobolectricTestRunner.class)
public class VerifyMSGReceiverTest {

    @Test
    public void appUpdateStartsTheChatServiceAgain() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent verify = shadowOf(app).getNextStartedService();
        assertEquals(VerifyMSGIntentService.class.getName(), verify.getComponent().getClassName());
        Robolectric.buildIntentService(VerifyMSGIntentService.class, verify).handleIntent();
        assertEquals(XmppConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
