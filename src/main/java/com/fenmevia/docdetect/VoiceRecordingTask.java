/*
 * Runs the camera side of a frame-by-frame detection screen as an abstract activity. onResume
 * starts a background thread and opens the back camera once permission is granted. Each accepted
 * frame is converted into one shared ARGB buffer and passed to processImage, and a flag drops
 * later frames until the subclass calls readyForNextImage. onPause closes the camera and joins the
 * thread, and runInBackground drops work while no handler exists. Subclasses supply the layout,
 * the desired preview size and the detection hooks, and steer capture through setCaptureEnabled
 * and restartCapture.
 */
package com.fenmevia.docdetect;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.client.ImageProcessingSDK;
import com.belralor.com.YuvImageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera base of the model-driven capture screens. It opens the back camera, delivers each preview
 * frame (NV21 from the camera's preview callback, or YUV_420_888 from an ImageReader) as ARGB
 * pixels to processImage on the UI thread, one frame at a time, and gives subclasses a background
 * handler for the detection work.
 */
public abstract class VoiceRecordingTask extends AppCompatActivity
        implements Camera.PreviewCallback, ImageReader.OnImageAvailableListener, View.OnClickListener {

    private static final String TAG = "CameraBase";
    /**
     * The request code that onRequestPermissionsResult checks to recognise this class's own camera
     * request.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Both stay 0 until openCamera picks a size. acceptFrame refuses frames while either one is 0.
     */
    protected int previewWidth = 0;
    protected int previewHeight = 0;

    private Camera camera;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * This flag lets only one frame be processed at a time. Only postInferenceCallback clears it,
     * so a subclass that never calls readyForNextImage receives no further frames.
     */
    private boolean isProcessingFrame = false;
    private boolean captureEnabled = true;
    private boolean retryPending = false;
    /**
     * The array is reused across frames and reallocated only when the pixel count changes.
     * getRgbBytes hands out this same array, so the next accepted frame overwrites it.
     */
    private int[] rgbBytes = null;
    private Runnable postInferenceCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // When permission is missing, the camera is opened later from onRequestPermissionsResult.
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // A fresh thread is started on each resume, because onPause quits and drops the previous
        // one.
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The null check prevents a second open when the permission callback has already opened
        // the camera.
        if (hasPermission() && camera == null) {
            openCamera();
        }
    }

    @Override
    public synchronized void onPause() {
        // Closing the camera first stops frame callbacks before the handler is cleared.
        closeCamera();
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                // join waits until the thread has ended, so messages already due when quitSafely
                // was called finish before the pause completes.
                handlerThread.join();
            } catch (final InterruptedException e) {
                Log.e(TAG, "onPause: " + e);
            }
            handlerThread = null;
            handler = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            // Only the first result is checked, since CAMERA is the only permission requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (camera == null) {
                    openCamera();
                }
            } else {
                Toast.makeText(this, "Camera permission is required", Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the back camera at the supported preview size closest to getDesiredPreviewFrameSize,
     * then starts a new capture session.
     */
    private void openCamera() {
        try {
            // Falls back to camera 0 when no camera faces back.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            Size desired = getDesiredPreviewFrameSize();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size s : sizes) {
                    // Picks the size whose pixel count is nearest the desired one. For a desired
                    // 640x480 (307200 pixels), 640x360 (230400, off by 76800) beats 1280x720
                    // (921600, off by 614400). Because the comparison is strict, a tie keeps the
                    // earlier size.
                    if (best == null || Math.abs(s.width * s.height - desired.getWidth() * desired.getHeight())
                            < Math.abs(best.width * best.height - desired.getWidth() * desired.getHeight())) {
                        best = s;
                    }
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
                previewWidth = best.width;
                previewHeight = best.height;
            } else {
                // When no supported sizes are reported, the desired size is used as the preview
                // size without being set on the camera.
                previewWidth = desired.getWidth();
                previewHeight = desired.getHeight();
            }
            // The preview needs a target surface; a texture with name 0 serves without any
            // on-screen view.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(this);
            // onInitialize and onPreviewSizeChosen both run before startPreview, so the subclass
            // is set up before the first frame arrives. The rotation passed is always 90.
            onInitialize();
            onPreviewSizeChosen(new Size(previewWidth, previewHeight), 90);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "openCamera: " + e);
            // On any failure the partly opened camera is released. previewWidth and previewHeight
            // keep whatever was set before the failure.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopPreview so no frame is delivered into a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * An NV21 preview frame. Frames arriving while one is being processed, or while capture is
     * stopped, are dropped.
     */
    @Override
    public void onPreviewFrame(final byte[] bytes, final Camera camera) {
        if (isProcessingFrame || !acceptFrame()) {
            return;
        }
        isProcessingFrame = true;
        // The array is reallocated only when the pixel count changes; for example, 1280x720 needs
        // 921600 ints.
        if (rgbBytes == null || rgbBytes.length != previewWidth * previewHeight) {
            rgbBytes = new int[previewWidth * previewHeight];
        }
        YuvImageUtils.convertNv21ToArgb(bytes, previewWidth, previewHeight, rgbBytes);
        // The conversion has already copied the NV21 bytes, so finishing a frame only clears the
        // guard.
        postInferenceCallback = () -> isProcessingFrame = false;
        processImage();
    }

    /**
     * A YUV_420_888 frame from an ImageReader.
     */
    @Override
    public void onImageAvailable(final ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // A rejected image is closed at once, so the ImageReader gets its buffer back.
        if (isProcessingFrame || !acceptFrame()) {
            image.close();
            return;
        }
        isProcessingFrame = true;
        if (rgbBytes == null || rgbBytes.length != previewWidth * previewHeight) {
            rgbBytes = new int[previewWidth * previewHeight];
        }
        Image.Plane[] planes = image.getPlanes();
        byte[][] yuv = new byte[3][];
        for (int i = 0; i < 3; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            // capacity copies the whole plane, including any row padding. The row and pixel
            // strides passed to the converter let it step over that padding.
            yuv[i] = new byte[buffer.capacity()];
            buffer.get(yuv[i]);
        }
        YuvImageUtils.convertYuv420ToArgb(yuv[0], yuv[1], yuv[2], previewWidth, previewHeight,
                planes[0].getRowStride(), planes[1].getRowStride(), planes[1].getPixelStride(), rgbBytes);
        // Closing the image waits until the subclass finishes with the frame through
        // readyForNextImage.
        postInferenceCallback = () -> {
            image.close();
            isProcessingFrame = false;
        };
        processImage();
    }

    /**
     * A retry requested through restartCapture starts a new session on the next frame.
     */
    private boolean acceptFrame() {
        // A pending retry is used once. onInitialize resets the subclass and capture is
        // re-enabled, even after setCaptureEnabled(false).
        if (retryPending) {
            retryPending = false;
            onInitialize();
            captureEnabled = true;
        }
        return captureEnabled && previewWidth > 0 && previewHeight > 0;
    }

    protected int[] getRgbBytes() {
        return rgbBytes;
    }

    /**
     * Hands the current frame's buffer back; the next frame may then be processed.
     */
    protected void readyForNextImage() {
        // This is null until the first frame, so an earlier call does nothing.
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }

    protected synchronized void runInBackground(final Runnable r) {
        // Work posted while paused, when handler is null, is dropped without notice.
        if (handler != null) {
            handler.post(r);
        }
    }

    protected int getScreenOrientation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_90:
                return 90;
            default:
                return 0;
        }
    }

    protected boolean isDebug() {
        return ImageProcessingSDK.isEnableDebug();
    }

    /**
     * false stops frame processing, true resumes it.
     */
    protected void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
    }

    /**
     * This only sets the flag; acceptFrame performs the restart on the next incoming frame.
     * Passing false cancels a retry that has not yet been picked up.
     */
    protected void restartCapture(boolean pending) {
        retryPending = pending;
    }

    protected void showInference(String inferenceTime) {
        Log.d(TAG, inferenceTime);
    }

    @Override
    public void onClick(View v) {
    }

    protected abstract void processImage();

    protected abstract void onPreviewSizeChosen(final Size size, final int rotation);

    protected abstract int getLayoutId();

    protected abstract Size getDesiredPreviewFrameSize();

    protected abstract void setUseNNAPI(boolean isChecked);

    protected abstract void onInitialize();

    protected abstract void onStopCapture();
}
