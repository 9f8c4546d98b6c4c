package com.fenmevia.acquisitionapp.views;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.util.List;

/**
 * OpenCV camera view on the legacy android.hardware.Camera. enableView sets the frame size and
 * tells the listener the view started; the listener then opens the camera with initCamera and
 * applies the preview settings with configureCamera. Every NV21 preview frame is handed to the
 * listener as a CvCameraViewFrame (RGBA or gray Mat) and the Mat it returns is drawn. Stills are
 * taken with takePicture at the picture size set through setPictureResolution.
 */
public class OpenCVCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    private static final String TAG = "OpenCVCameraView";

    /** Preview size asked for when enableView runs; the nearest supported size is used. */
    protected static final int DEFAULT_FRAME_WIDTH = 1280;
    protected static final int DEFAULT_FRAME_HEIGHT = 720;

    protected Camera mCamera;
    protected Activity activity;
    protected int cameraId;
    /** Set by configureCamera when the display is turned 180 or 270 degrees. */
    public boolean isUpsideDown = false;

    private byte[] frameBuffer;
    private Mat yuvFrame;
    private Mat rgbaFrame;

    public OpenCVCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        mFrameWidth = DEFAULT_FRAME_WIDTH;
        mFrameHeight = DEFAULT_FRAME_HEIGHT;
        if (getWidth() > 0 && getHeight() > 0) {
            mScale = Math.min(((float) getWidth()) / mFrameWidth, ((float) getHeight()) / mFrameHeight);
        } else {
            mScale = 0;
        }
        return true;
    }

    @Override
    protected void disconnectCamera() {
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
            if (yuvFrame != null) {
                yuvFrame.release();
                yuvFrame = null;
            }
            if (rgbaFrame != null) {
                rgbaFrame.release();
                rgbaFrame = null;
            }
        }
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Opens the camera with the given id for the given activity.
     */
    public void initCamera(Activity activity, int cameraId) {
        this.activity = activity;
        this.cameraId = cameraId;
        synchronized (this) {
            if (mCamera == null) {
                mCamera = Camera.open(cameraId);
            }
        }
    }

    /**
     * Picks the supported preview size nearest the frame size, a focus mode, the display
     * orientation, and starts the preview with frames going to the listener.
     */
    public void configureCamera() {
        synchronized (this) {
            if (mCamera == null) {
                return;
            }
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null && !sizes.isEmpty()) {
                Camera.Size best = sizes.get(0);
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.width * size.height - mFrameWidth * mFrameHeight) < Math.abs(best.width * best.height - mFrameWidth * mFrameHeight)) {
                        best = size;
                    }
                }
                mFrameWidth = best.width;
                mFrameHeight = best.height;
            }
            params.setPreviewSize(mFrameWidth, mFrameHeight);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(params);

            int rotation = activity != null ? activity.getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
            isUpsideDown = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;

            yuvFrame = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
            rgbaFrame = new Mat();
            frameBuffer = new byte[mFrameWidth * mFrameHeight * 3 / 2];
            mCamera.addCallbackBuffer(frameBuffer);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            if (yuvFrame == null || data == null || data.length < mFrameWidth * mFrameHeight * 3 / 2) {
                Log.d(TAG, "Frame dropped");
                return;
            }
            yuvFrame.put(0, 0, data);
        }
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                Imgproc.cvtColor(yuvFrame, rgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                return rgbaFrame;
            }

            @Override
            public Mat gray() {
                return yuvFrame.submat(0, mFrameHeight, 0, mFrameWidth);
            }
        });
        if (mCamera != null) {
            mCamera.addCallbackBuffer(frameBuffer);
        }
    }

    public List<Camera.Size> getPictureResolutionList() {
        return mCamera.getParameters().getSupportedPictureSizes();
    }

    public void setPictureResolution(Camera.Size pictureSize) {
        Camera.Parameters params = mCamera.getParameters();
        params.setPictureSize(pictureSize.width, pictureSize.height);
        mCamera.setParameters(params);
    }

    public boolean isAutoFocusSupported() {
        List<String> focusModes = mCamera.getParameters().getSupportedFocusModes();
        return focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        mCamera.autoFocus(callback);
    }

    public void takePicture(Camera.PictureCallback callback) {
        mCamera.takePicture(null, null, callback);
    }
}
