package com.belralor.com;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Receives the fields a TextExtractionTask read from the components of an OCR layout.
 */
public interface LayoutResultListener {

    void onBarcodeFieldsParsed(Bitmap frame, Map data);
}
