// Stand-in for com.google.mlkit.vision.face.FaceLandmark (ML Kit face detection): a landmark's
// position.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

/**
 * Only NOSE_BASE exists here; ML Kit defines more.
 */
public class FaceLandmark {
    public static final int NOSE_BASE = 6;

    private final int type;
    private final PointF position;

    FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    public int getLandmarkType() {
        return type;
    }

    public PointF getPosition() {
        return position;
    }
}
