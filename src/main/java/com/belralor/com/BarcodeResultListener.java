package com.belralor.com;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Size;

import java.util.List;

/**
 * Receives the detector's output for each camera frame of a model-driven capture screen.
 */
public interface BarcodeResultListener {

    /**
     * The detections of one frame, the preview bitmap, the document crop and the quality flags of
     * the frame.
     */
    void onDetectionResult(List<BitmapRecognizer.Recognition> results, long frameId, Bitmap preview, Bitmap cropped, Bitmap extra,
                           FrameResultCallback frameResultCallback);

    /**
     * The region of interest after it was fitted to the preview size.
     */
    void onRoiChanged(Size size, int rotation, RectF roi);
}
