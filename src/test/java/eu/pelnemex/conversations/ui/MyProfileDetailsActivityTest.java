/*
 * Robolectric tests of the profile screen, opened with intent extras that describe the profile. A
 * helper sends synthetic touch sequences to the picture view: a horizontal move pages through the
 * pictures and shown index, and a same-x sequence is a tap. On another user's profile a tap starts
 * nothing. On the own profile a tap opens the camera for a result, and an OK result stores the
 * camera intent's "uri" extra as DEFAULT_PICTURE.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.colntok.voicecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivity;

@RunWith(RobolectricTestRunner.class)
public class MyProfileDetailsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A finger moving on the picture from fromX to toX (the same x is a tap). */
    private static void gesture(View view, float fromX, float toX) {
        // All events share down time t and y = 50, and come 20 and 40 ms apart; a move at the
        // midpoint is sent only when x changes, so equal x values make a plain down/up tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        if (fromX != toX)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    private static MyProfileDetailsActivity open(Intent intent) {
        // setup() runs create through resume, so the views are laid out and filled from the extras
        // before the test reads them.
        return Robolectric.buildActivity(MyProfileDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void swipesStepThroughTheProfilesPictures() {
        MyProfileDetailsActivity activity = open(new Intent().putExtra("profileName", "Ann")
                .putExtra("profileId", "ct7").putExtra("profileCountry", "IN").putExtra("profileCity", "Pune")
                .putExtra("profilePicCount", 3).putExtra("profileLastSeen", String.valueOf(System.currentTimeMillis())));
        View picture = activity.findViewById(R.id.profile_picture);
        TextView index = (TextView) activity.findViewById(R.id.profile_picture_index);
        // The country code IN is shown as India after the city.
        assertEquals("Pune, India", ((TextView) activity.findViewById(R.id.profile_location)).getText().toString());
        assertEquals("1 / 3", index.getText().toString());
        // Three swipes from 300 to 20 go from 1 / 3 to 3 / 3: the third, made on the last picture,
        // leaves the index there.
        gesture(picture, 300, 20);
        gesture(picture, 300, 20);
        gesture(picture, 300, 20);
        assertEquals("3 / 3", index.getText().toString());
        // A swipe the other way, from 20 to 300, steps back one picture.
        gesture(picture, 20, 300);
        assertEquals("2 / 3", index.getText().toString());
        gesture(picture, 100, 100);
        // A tap on someone else's profile starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPictureTakenOnTheOwnProfileBecomesTheDefaultPicture() {
        MyProfileDetailsActivity activity = open(new Intent().putExtra("ownProfile", true).putExtra("profileId", "ct1"));
        gesture(activity.findViewById(R.id.profile_picture), 100, 100);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Custom_CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The result carries null data, so the stored value can only come from the request
        // intent's "uri" extra.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getStringExtra("uri"),
                PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PICTURE", null));
    }
}
