package com.belralor.com;

import android.graphics.Bitmap;

import com.fenmevia.passivefacedetection.FaceAnalyzer;

import java.util.Map;

/**
 * Receives the result of an MrzExtractionTask.
 */
public interface MrzResultListener {

    /**
     * mrzData holds the parsed fields, "MRZValid" ("Y"/"N") and "MRZData" (the text read); it is
     * empty when no zone was read. rotationAngle is the angle of the text lines in degrees
     * (0 to 360).
     */
    void onMrzFrameProcessed(Bitmap frame, Map mrzData, double rotationAngle, FaceAnalyzer analyzer, Bitmap colorFrame);
}
