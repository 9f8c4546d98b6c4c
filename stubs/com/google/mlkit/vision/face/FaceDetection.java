// Stand-in for com.google.mlkit.vision.face.FaceDetection (ML Kit face detection, not served): gives
// the rule-based stand-in FaceDetector.
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
