// Stand-in for org.opencv.android.CameraBridgeViewBase (OpenCV's Android module, served only as an
// AAR with Android-only natives): the base of camera views that hand preview frames to a
// CvCameraViewListener2 and show what it returns. A subclass opens its camera in connectCamera
// (setting mFrameWidth/mFrameHeight) and passes each frame to deliverAndDrawFrame. Here the camera
// connects on enableView() while the view is visible (the SurfaceView's surface need not exist, as
// under Robolectric) and disconnects on disableView(); the listener hears onCameraViewStarted with
// the frame size, then each frame, then onCameraViewStopped.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {
    public static final int CAMERA_ID_ANY = -1;
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;
    public static final int RGBA = 1;
    public static final int GRAY = 2;

    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxHeight;
    protected int mMaxWidth;
    protected float mScale = 0;
    protected int mPreviewFormat = RGBA;
    protected int mCameraIndex = CAMERA_ID_ANY;
    protected boolean mEnabled;
    private boolean mSurfaceExist;
    private boolean mConnected;
    private Bitmap mCacheBitmap;
    private CvCameraViewListener2 mListener;
    private final Object mSyncObject = new Object();

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
        mCameraIndex = cameraId;
        getHolder().addCallback(this);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableView() {
        synchronized (mSyncObject) {
            mEnabled = true;
            checkCurrentState();
        }
    }

    public void disableView() {
        synchronized (mSyncObject) {
            mEnabled = false;
            checkCurrentState();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mSyncObject) {
            mSurfaceExist = true;
        }
    }

    /**
     * Size changes are ignored here, whereas OpenCV stops and restarts the camera when an existing
     * surface changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mSyncObject) {
            // Losing the surface does not disconnect the camera here, whereas OpenCV stops the
            // camera when its surface is destroyed.
            mSurfaceExist = false;
        }
    }

    private void checkCurrentState() {
        boolean wanted = mEnabled && getVisibility() == VISIBLE;
        if (wanted && !mConnected) {
            // If the view is not laid out yet (size 0), this stub asks for the max frame size or
            // 1920x1080, whereas OpenCV passes the view's current size.
            int w = getWidth() > 0 ? getWidth() : (mMaxWidth > 0 ? mMaxWidth : 1920);
            int h = getHeight() > 0 ? getHeight() : (mMaxHeight > 0 ? mMaxHeight : 1080);
            // A failed connect throws here, whereas OpenCV shows an alert dialog instead.
            if (!connectCamera(w, h)) {
                throw new IllegalStateException("Could not connect the camera " + mCameraIndex);
            }
            mConnected = true;
            if (mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        } else if (!wanted && mConnected) {
            mConnected = false;
            disconnectCamera();
            if (mCacheBitmap != null) mCacheBitmap.recycle();
            mCacheBitmap = null;
            if (mListener != null) mListener.onCameraViewStopped();
        }
    }

    /** Hands the frame to the listener and shows the Mat it returns (or the frame's RGBA). */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
        if (modified == null) return;
        if (mCacheBitmap == null) AllocateCache();
        if (modified.cols() != mCacheBitmap.getWidth() || modified.rows() != mCacheBitmap.getHeight()) return;
        Utils.matToBitmap(modified, mCacheBitmap);
        if (!mSurfaceExist) return;
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) return;
        // Unlike OpenCV, this stub does not clear the canvas before drawing the bitmap.
        try {
            int w = mScale != 0 ? (int) (mCacheBitmap.getWidth() * mScale) : mCacheBitmap.getWidth();
            int h = mScale != 0 ? (int) (mCacheBitmap.getHeight() * mScale) : mCacheBitmap.getHeight();
            int left = (canvas.getWidth() - w) / 2, top = (canvas.getHeight() - h) / 2;
            canvas.drawBitmap(mCacheBitmap, new Rect(0, 0, mCacheBitmap.getWidth(), mCacheBitmap.getHeight()),
                    new Rect(left, top, left + w, top + h), null);
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    protected void AllocateCache() {
        mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
