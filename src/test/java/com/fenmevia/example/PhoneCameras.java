package com.fenmevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

import standin.Pixels;

/**
 * The phone's cameras (android.hardware.Camera, which Robolectric shadows) for the screens that
 * open them: a back camera with its sensor turned 90 degrees and a front one turned 270, both with
 * focus and torch modes; and their preview frames, made from a picture of the scene.
 */
public class PhoneCameras {

    public static void install() {
        install(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        install(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void install(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The parameters Robolectric keeps for this camera id from its first opening on.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
    }

    /**
     * The upright scene as the sensor of a camera mounted at the given angle sees it (the angle
     * the picture must turn clockwise to stand upright), cut to the preview size.
     */
    public static byte[] frame(Camera camera, Bitmap upright, int orientation) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return Pixels.of(upright).rotate(360 - orientation).centerCrop(size.width, size.height).toNv21();
    }

    /**
     * Hands one preview frame to the camera's callback, in a buffer the screen gave the camera
     * (or a new one when it gave none), then runs the main looper until the frame's results have
     * been handled there (or 5 s have passed).
     */
    public static void sendFrame(Camera camera, byte[] nv21) throws InterruptedException {
        ShadowCamera shadow = Shadow.extract(camera);
        List<byte[]> buffers = shadow.getAddedCallbackBuffers();
        byte[] data = buffers.isEmpty() ? new byte[nv21.length] : buffers.get(buffers.size() - 1);
        System.arraycopy(nv21, 0, data, 0, nv21.length);
        int returned = buffers.size();
        shadow.invokePreviewCallback(data);
        if (returned == 0) {
            ExampleHost.idle();
            return;
        }
        // A buffer-fed screen hands the buffer back once it has taken the frame, and its detector
        // posts the result to the main thread.
        long end = System.currentTimeMillis() + 5000;
        while (shadow.getAddedCallbackBuffers().size() == returned && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        ExampleHost.idle();
    }
}
