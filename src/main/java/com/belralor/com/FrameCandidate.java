package com.belralor.com;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One processed frame kept in a capture screen's window of recent frames: its detections and the
 * bitmaps they were found in.
 */
public class FrameCandidate {
    private final List detections;
    private final long frameId;
    private final Bitmap previewBitmap;
    private final Bitmap frameBitmap;
    private final Bitmap croppedBitmap;

    public FrameCandidate(List detections, long frameId, Bitmap previewBitmap, Bitmap frameBitmap, Bitmap croppedBitmap) {
        this.detections = detections;
        this.frameId = frameId;
        this.previewBitmap = previewBitmap;
        this.frameBitmap = frameBitmap;
        this.croppedBitmap = croppedBitmap;
    }

    public List getDetections() {
        return detections;
    }

    public long getFrameId() {
        return frameId;
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    public Bitmap getFrameBitmap() {
        return frameBitmap;
    }

    public Bitmap getCroppedBitmap() {
        return croppedBitmap;
    }
}
