// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit): gives the ZXing-backed
// scanner (see BarcodeScanner).
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
