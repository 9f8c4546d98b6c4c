package com.fenmevia.acquisitionapp.views;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.util.List;

/**
 * OpenCV camera view for one chosen camera. The screen names the camera and the activity that
 * takes the stills with setCameraService, then (re)opens it with openCamera at the frame size the
 * view started with; flash and still capture go through the same camera. isFlipped tells whether
 * the view mirrors front-camera frames itself (it does not).
 */
public class CameraJavaView extends OpenCVCameraView {
    public static boolean isFlipped = false;

    private Activity activity;

    public CameraJavaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraService(Activity activity, int cameraId) {
        this.activity = activity;
        initCamera(activity, cameraId);
    }

    public void openCamera() {
        disconnectCamera();
        connectCamera(mFrameWidth, mFrameHeight);
        configureCamera();
    }

    public boolean hasFlash() {
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    public String getFlash() {
        return camera.getParameters().getFlashMode();
    }

    public void setFlash(String flashMode) {
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(flashMode);
        camera.setParameters(params);
    }

    /**
     * Takes a still; the picture goes to the activity given in setCameraService.
     */
    public void takePicture() {
        takePicture((Camera.PictureCallback) activity);
    }
}
