// Stand-in for com.google.mlkit.vision.face.FaceContour (ML Kit face detection): a contour's points.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

/**
 * Only FACE exists here; ML Kit defines more types.
 */
public class FaceContour {
    public static final int FACE = 1;

    private final int type;
    private final List<PointF> points;

    FaceContour(int type, List<PointF> points) {
        this.type = type;
        this.points = points;
    }

    public int getFaceContourType() {
        return type;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
