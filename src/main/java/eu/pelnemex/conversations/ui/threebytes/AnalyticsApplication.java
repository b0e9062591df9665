/*
 * Initializes AccountKit, makes sure a Firebase Auth user exists by starting an anonymous sign-in
 * when none is cached, and installs MultiDex.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.accountkit.AccountKit;
import com.google.firebase.auth.FirebaseAuth;

public class AnalyticsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AccountKit.initialize(getApplicationContext());
        FirebaseAuth auth=FirebaseAuth.getInstance();
        if(auth.getCurrentUser()==null)
            auth.signInAnonymously();
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so secondary dex classes can be loaded before the SDK calls made
        // there.
        MultiDex.install(this);
    }
}
