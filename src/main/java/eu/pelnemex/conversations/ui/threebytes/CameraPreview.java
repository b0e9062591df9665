/*
 * Draws a camera's live picture on a surface. The preview starts once the surface exists and ends
 * when it goes away, and this view then releases the camera it was given, so that camera cannot be
 * used afterwards.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** The live picture of Custom_CameraActivity's camera; shows nothing where no camera could be opened. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("CameraPreview", "preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here ties the camera's lifetime to the surface's.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }
}
