package com.fenmevia.facedetection.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.belralor.com.CameraSource;

import java.io.IOException;

/**
 * Hosts the camera preview area. CameraSource sends its preview to an offscreen texture, so this
 * view only starts and stops the source; the frames are shown by the graphics drawn on the
 * GraphicOverlay laid over it. Child views are laid out to fill it.
 */
public class CameraSourcePreview extends ViewGroup {
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the given source; a source started earlier is stopped first.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            this.cameraSource.stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            cameraSource.start();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
