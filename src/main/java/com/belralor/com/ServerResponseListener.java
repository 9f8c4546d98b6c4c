package com.belralor.com;

import android.graphics.Bitmap;

/**
 * Receives the result of a BarcodeExtractionTask: the barcode's data as {"IDData":{...}} JSON, or
 * an empty string when no barcode was read.
 */
public interface ServerResponseListener {

    void onBarcodeDetected(Bitmap frame, String barcode);
}
