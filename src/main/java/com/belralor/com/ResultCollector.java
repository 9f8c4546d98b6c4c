package com.belralor.com;

import android.graphics.Bitmap;

/**
 * Keeps the sharpest frame seen during an ID capture, and the latest one as a fallback.
 */
public class ResultCollector {
    private Bitmap bestBitmap;
    private Bitmap bestFace;
    private float bestScore = -1;
    private Bitmap fallbackBitmap;

    /**
     * A frame with a higher focus score than any before replaces the best frame; ties keep the
     * earlier one.
     */
    public synchronized void addFrame(float focusScore, Bitmap frame, Bitmap face) {
        fallbackBitmap = frame;
        if (bestBitmap == null || focusScore > bestScore) {
            bestBitmap = frame;
            bestFace = face;
            bestScore = focusScore;
        }
    }

    public synchronized Bitmap getBestBitmap() {
        return bestBitmap;
    }

    /**
     * The best frame's focus score as text, or an empty string before the first frame.
     */
    public synchronized String getBestScore() {
        return bestBitmap == null ? "" : String.valueOf(bestScore);
    }

    public synchronized Bitmap getFallbackBitmap() {
        return fallbackBitmap;
    }
}
