/*
 * Runs one android.hardware.Camera as an OpenCV camera view. connectCamera picks a camera (the one
 * set by initCamera, else the first back camera), sets the supported preview size nearest the
 * requested area and derives the frame size and scale. The preview callback feeds each NV21 buffer
 * to deliverFrame, which wraps it as RGBA and gray Mats for the listener. The other methods act on
 * the open camera, and most return or do nothing while it is closed.
 */
package com.fenmevia.acquisitionapp.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.util.List;

/**
 * OpenCV camera view over the back camera (android.hardware.Camera): each NV21 preview frame is
 * handed to the view's listener as RGBA and gray Mats, and photos are taken at the picture size
 * set by the screen.
 */
public class OpenCVCameraView extends CameraBridgeViewBase {

    private static final String TAG = "OpenCVCameraView";

    /**
     * True when the camera's sensor is mounted turned by 270 degrees, so frames arrive upside down.
     */
    public boolean isUpsideDown;

    protected Camera camera;
    /**
     * -1 means no camera was chosen, so connectCamera searches for a back camera itself.
     */
    private int cameraIndex = -1;

    public OpenCVCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads how the given camera is mounted.
     */
    public void initCamera(Activity activity, int index) {
        cameraIndex = index;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        // Front cameras are never marked upside down, even when mounted at 270.
        isUpsideDown = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && info.orientation == 270;
    }

    /**
     * Focuses continuously when the camera can.
     */
    public void configureCamera() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    public List<Camera.Size> getPictureResolutionList() {
        return camera == null ? null : camera.getParameters().getSupportedPictureSizes();
    }

    /**
     * Needs an open camera; it dereferences camera directly.
     */
    public void setPictureResolution(Camera.Size size) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    /**
     * Frame pixels to view pixels (0 before the view is laid out).
     */
    public float getScale() {
        return mScale;
    }

    public boolean isAutoFocusSupported() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera != null) {
            camera.autoFocus(callback);
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) {
            camera.takePicture(null, null, callback);
        }
    }

    /**
     * Opens the back camera (or the index set by initCamera) at the preview size closest to the
     * view's size.
     */
    @Override
    protected boolean connectCamera(int width, int height) {
        try {
            int index = cameraIndex;
            if (index < 0) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        index = i;
                        break;
                    }
                }
            }
            // With no back camera found, index stays -1 and camera 0 is opened.
            camera = Camera.open(Math.max(index, 0));
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    // Compares areas, not shapes. For a 1080x1920 request (2,073,600), 1920x1080
                    // differs by 0 and beats 1280x720, which differs by 1,152,000; on equal
                    // differences the earlier size stays.
                    if (best == null || Math.abs(s.width * s.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                        best = s;
                    }
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
                mFrameWidth = best.width;
                mFrameHeight = best.height;
            } else {
                mFrameWidth = width;
                mFrameHeight = height;
            }
            // Before layout the view has no size, so mScale keeps its earlier value. Example: view
            // 1080x1920, frame 1920x1080 gives min(0.5625, 1.78) = 0.5625, fitting the whole
            // frame.
            if (getWidth() > 0 && getHeight() > 0) {
                mScale = Math.min((float) getWidth() / mFrameWidth, (float) getHeight() / mFrameHeight);
            }
            // The preview needs a target to start; frames are read from the callback, so this
            // texture is never drawn.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback((data, cam) -> deliverFrame(data));
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "connectCamera: " + e);
            return false;
        }
    }

    @Override
    protected void disconnectCamera() {
        if (camera != null) {
            // Clearing the callback first keeps frames from arriving during and after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null makes autoFocus, takePicture and the other guarded calls no-ops until the next
            // connect.
            camera = null;
        }
    }

    private void deliverFrame(byte[] nv21) {
        // NV21 holds a full Y plane plus half as many rows of interleaved chroma: 640x480 gives
        // 720 rows of 640 bytes, 460,800 bytes.
        final Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        final Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return rgba;
            }

            @Override
            public Mat gray() {
                // The Y plane, the first mFrameHeight rows, shares memory with yuv; no copy is
                // made.
                return yuv.submat(0, mFrameHeight, 0, mFrameWidth);
            }
        });
        // Both Mats are freed once the listener returns, so it must not keep them or the gray view
        // beyond that call.
        rgba.release();
        yuv.release();
    }
}
