package com.belralor.com;

import android.graphics.RectF;

/**
 * Outcome of one document detection pass. All fields are public and set directly by whoever runs
 * the detection.
 */
public class DetectionResult {
    public boolean isValid = false;
    public RectF documentRegion;
    public RectF faceRegion;
    public float confidence = 0;
    public String statusText = "";
    public boolean isBlurred = false;
    public boolean hasGlare = false;
    public boolean isTampered = false;
    public boolean isComplete = false;
    public boolean isNationalId = false;
    public boolean isPassport = false;
    public boolean isBarcode = false;

    public boolean isMrzBarcode = false;
    public boolean isScanned;
    public String rawText;

    public float skewAngle;
    public int orientation;
    public float scale;
    public boolean isInverted;

    public int width;
    public int height;
    /**
     * Settings of the model-driven capture screens: the ROI's aspect ratio (0 keeps the ROI as
     * set), whether frames are turned a quarter turn before detection, whether detection is
     * skipped or its results handed on without frame selection, the capture kind, and the barcode
     * region (fractions of the frame) for barcode-only documents.
     */
    public float roiAspectRatio;
    public boolean rotateFrame;
    public boolean skipDetection;
    public boolean skipFrameSelection;
    public boolean forwardResultsDirectly;
    public boolean snippetCapture;
    public boolean genericDocument;
    public boolean barcodeOnly;
    public RectF barcodeRegion;

    /**
     * Flags are checked in the order passport, national ID, barcode, MRZ barcode, so the first
     * true one wins; with none set the result is an empty string.
     */
    public String getDocumentType() {
        if (isPassport) {
            return "MRZ_PASSPORT";
        } else if (isNationalId) {
            return "MRZ_NID";
        } else if (isBarcode) {
            return "BARCODE";
        } else if (isMrzBarcode) {
            return "MRZ_BARCODE";
        }
        return "";
    }
}
