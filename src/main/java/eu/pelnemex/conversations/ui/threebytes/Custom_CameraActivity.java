/*
 * Opens a camera, using the front camera when two or more exist, and shows its preview in the
 * layout. The capture button takes one picture. The callback rotates the picture by the sensor
 * orientation, writes it as a JPEG at quality 80 to the path from the "uri" extra, sets RESULT_OK
 * and finishes. If the camera cannot be opened, or the screen is left, the activity finishes
 * without a result.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.colntok.voicecall.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Custom_CameraActivity extends Activity {
    private Camera camera;
    private CameraPreview preview;

    /**
     * Without the "uri" extra this stays null, and the picture callback then writes nothing and
     * does not finish.
     */
    String outputPath=null;
    /**
     * Shared with the picture callback, which reads this camera's orientation, so it must match
     * the camera that was opened.
     */
    int cameraId=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cutome_camera);

        if(getIntent().getStringExtra("uri")!=null)
            outputPath=getIntent().getStringExtra("uri");

        camera=openCamera();
        if(camera==null){
            finish();
            return;
        }

        preview=new CameraPreview(this,camera);
        final FrameLayout previewLayout=(FrameLayout) findViewById(R.id.camera_preview);
        previewLayout.addView(preview);
        final Button captureButton=(Button)findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setPressed(true);
                // Disabling the button stops a second takePicture call before the first picture
                // arrives.
                captureButton.setEnabled(false);
                camera.takePicture(null,null,pictureCallback);
            }
        });
    }

    private Camera openCamera(){
        Camera openedCamera=null;
        try{
            // With fewer than two cameras, id 0 is used. With two or more and no front camera,
            // (0+1)%n picks id 1, e.g. n=2 gives 1. Any failure while opening returns null, and
            // onCreate then finishes.
            if(Camera.getNumberOfCameras()>=2) {
                Integer frontCameraId=findFrontCameraId();
                if(frontCameraId!=null){
                    cameraId=frontCameraId;
                }else{
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                }
            }
            openedCamera=Camera.open(cameraId);
        }catch (Exception e){
        }
        return openedCamera;
    }

    /**
     * Returns the index of the first front-facing camera. An index whose info can't be read is
     * logged and skipped, and null means none was found.
     */
    public Integer findFrontCameraId() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing here drops an unfinished capture, and the caller gets the default
        // RESULT_CANCELED.
        finish();
    }

    Camera.PictureCallback pictureCallback=new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if(outputPath!=null){
                Matrix matrix=new Matrix();
                Camera.CameraInfo info=new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId,info);
                // Rotates by the sensor's mounting angle, e.g. 90 degrees, so the saved bitmap is
                // turned by that amount.
                matrix.postRotate(info.orientation);
                Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix, false);
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] jpegBytes=bos.toByteArray();
                try{
                    try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                        fos.write(jpegBytes);
                    }
                    // When hosted inside a parent activity, the result is set on the parent
                    // instead.
                    if(getParent()==null) {
                        setResult(RESULT_OK);
                    }
                    else {
                        getParent().setResult(RESULT_OK);
                    }
                }catch (FileNotFoundException fe) {
                    Log.d("file test", fe.getMessage());
                } catch (IOException ioe) {
                    Log.d("file test", ioe.getMessage());
                }
                // Runs even when the write fails, and in that case no result is set.
                finish();
            }
        }
    };

}
