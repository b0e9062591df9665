/*
 * Robolectric tests that start Custom_CameraActivity with a "uri" extra naming a file in the app
 * cache directory, then check the file, the result code and whether the screen is finishing. The
 * first test registers two cameras and expects the front one to be opened and a tap on capture to
 * write a non-empty picture and end with RESULT_OK. The second swaps in a camera shadow whose open
 * always throws and expects a cancelled result with no file written.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.colntok.voicecall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Custom_CameraActivityTest {

    @Test
    public void writesTheTakenPictureToTheUriPathAndReturnsOk() throws Exception {
        // A default CameraInfo faces back, so id 0 is a back camera and id 1 is the only front
        // one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custom_CameraActivity.class)
                .putExtra("uri", out.getPath());
        Custom_CameraActivity activity = Robolectric.buildActivity(Custom_CameraActivity.class, intent).setup().get();
        // Id 1 being opened shows the activity picked the front-facing camera, not the first id.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // No looper idling follows, so the checks below rely on the click completing the capture,
        // the file write and the result before it returns.
        activity.findViewById(R.id.button_capture).performClick();

        assertTrue(out.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** A camera that another app holds: opening it fails as on a device. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open call throws, whatever id is asked for.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * The Config shadow replaces the default Camera shadow for this test method only.
     */
    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void aCameraThatCannotBeOpenedEndsTheScreenWithoutAPicture() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custom_CameraActivity.class)
                .putExtra("uri", out.getPath());
        Custom_CameraActivity activity = Robolectric.buildActivity(Custom_CameraActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The failed open leaves the output path uncreated.
        assertFalse(out.exists());
    }
}
