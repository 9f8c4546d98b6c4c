package com.belralor.com;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Receives the text OcrTextTask read from each component of a layout, keyed by component name,
 * with the bitmap the caller asked to get back.
 */
public interface ResultListener {
    void onResult(Bitmap resultBitmap, HashMap resultMap);
}
