package com.colntok.voicecall;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * The app's start, not a test (its name is not one that `mvn test` runs): starts the manifest's Application, then its
 * launcher activity, or the activity named by -Dactivity with -Dextras=key=value,... (-Daccount=NAME for the device's Google
 * account, -Dprefs=key=value,... for the default preferences that sign-in leaves), as Android does, and prints
 * what the screen shows: its texts, and a screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].equals("true") || pair[1].equals("false")) intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        // Android runs the manifest's providers at start; Robolectric needs the Firebase one named
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "com.colntok.voicecall.firebaseinitprovider");
        // what sign-in leaves in the default preferences, for a screen opened behind it
        android.content.SharedPreferences.Editor prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pref : System.getProperty("prefs", "").split(",")) {
            String[] pair = pref.split("=", 2);
            if (pair.length == 2) prefs.putString(pair[0], pair[1]);
        }
        prefs.commit();
        // the device's Google account, which sign-in asks for
        if (!System.getProperty("account", "").isEmpty())
            Shadows.shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new android.accounts.Account(System.getProperty("account"), "com.google"));
        // Android binds the app's connection service; Robolectric needs it handed in
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), XmppConnectionService.class),
                Robolectric.setupService(XmppConnectionService.class).onBind(null));
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new android.graphics.Canvas(screen));
        System.out.println("== " + activity.getClass().getName() + " shows:");
        print(root);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
