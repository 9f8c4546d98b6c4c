package com.belralor.com;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Told of a machine-readable zone read on the document side of a video-ID session: the frame it
 * was read from and the parsed fields.
 */
public interface FaceDetectionListener {
    void onMrzResult(Bitmap bitmap, Map parsedData);
}
