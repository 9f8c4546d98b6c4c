package com.belralor.com;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Device and camera settings shared by the capture screens: camera ids, the picture size they
 * aim for, the sensor sensitivity choice and the display orientation used for recording.
 */
public abstract class DeviceConfig {
    /** True selects the camera's highest sensor sensitivity, false its lowest. */
    public static boolean highSensitivity = false;
    public static int targetWidth = 1920;
    public static int targetHeight = 1080;
    /** Set by setCameraDisplayOrientation; the recorder uses it as its orientation hint. */
    public static int displayOrientation = 0;

    public static int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns the id of the first camera with the given facing, or -1 when there is none.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The size whose width and height are nearest to the target (sum of both differences); null
     * for an empty or null list.
     */
    public static Camera.Size closestPictureSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Opens the first camera with the given facing (a Camera.CameraInfo facing value). Throws
     * when the device has no such camera.
     */
    public static Camera openCamera(int cameraFacing) {
        int id = findCamera(cameraFacing);
        if (id < 0) {
            throw new RuntimeException("No camera with facing " + cameraFacing);
        }
        return Camera.open(id);
    }

    /**
     * Turns the preview to match the screen rotation and records the result in
     * displayOrientation. Front cameras are mirrored, so their angle is taken the other way.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraFacing, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = findCamera(cameraFacing);
        if (id < 0 || camera == null) {
            return;
        }
        Camera.getCameraInfo(id, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : result;
        camera.setDisplayOrientation(result);
    }

    /**
     * The camera preview is on screen: keep the screen on while recording may run.
     */
    public static void onCameraViewShown(Activity activity) {
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The recorded video is shown for playback: the screen may turn off again.
     */
    public static void onPlaybackViewShown(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
