// Stand-in for com.google.mlkit.vision.face.Face (ML Kit face detection): one face found by the
// stand-in FaceDetector (whose top states how each value is worked out). Probabilities, the tracking
// id, contours and landmarks are null when the detector's options leave them off.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final Float smilingProbability;
    private final Integer trackingId;
    private final FaceContour faceContour;
    private final FaceLandmark noseBase;

    Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, float headEulerAngleZ, Float leftEyeOpenProbability,
         Float rightEyeOpenProbability, Float smilingProbability, Integer trackingId, FaceContour faceContour,
         FaceLandmark noseBase) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.smilingProbability = smilingProbability;
        this.trackingId = trackingId;
        this.faceContour = faceContour;
        this.noseBase = noseBase;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    /**
     * Only the FACE contour is kept, so every other contour type gives null here, unlike ML Kit,
     * which fills each contour type when contours are on.
     */
    public FaceContour getContour(int type) {
        return type == FaceContour.FACE ? faceContour : null;
    }

    /**
     * Only NOSE_BASE is kept, so the eye, ear, cheek and mouth landmarks give null here even when
     * ML Kit would report them.
     */
    public FaceLandmark getLandmark(int type) {
        return type == FaceLandmark.NOSE_BASE ? noseBase : null;
    }
}
