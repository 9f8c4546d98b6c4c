package com.fenmevia.facedetection.mlkit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.belralor.com.FaceAngles;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.List;

/**
 * Draws one detected face: its FACE contour points when the contour mode is "All", else its
 * bounding box, green when the face is inside the outline and red otherwise. Building it also
 * publishes the face's head angles to FaceAngles as text (headX from the Euler Y angle, headY from
 * the Euler X angle, two decimals in the default locale), which the liveness test reads right
 * after adding the graphic.
 */
public class FaceContourGraphic extends GraphicOverlay.Graphic {
    private static final float POINT_RADIUS = 4.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private final Face face;
    private final boolean drawContours;
    private final Paint paint = new Paint();

    public FaceContourGraphic(GraphicOverlay graphOverlay, Face obj, boolean inside, String faceContoursMode) {
        super(graphOverlay);
        this.face = obj;
        this.drawContours = "All".equalsIgnoreCase(faceContoursMode);
        paint.setColor(inside ? Color.GREEN : Color.RED);
        paint.setStrokeWidth(BOX_STROKE_WIDTH);
        FaceAngles.headX = String.format("%.2f", obj.getHeadEulerAngleY());
        FaceAngles.headY = String.format("%.2f", obj.getHeadEulerAngleX());
    }

    @Override
    public void draw(Canvas canvas) {
        FaceContour contour = face.getContour(FaceContour.FACE);
        if (drawContours && contour != null) {
            paint.setStyle(Paint.Style.FILL);
            List<PointF> points = contour.getPoints();
            for (PointF point : points) {
                canvas.drawCircle(point.x, point.y, POINT_RADIUS, paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            Rect box = face.getBoundingBox();
            canvas.drawRect(box, paint);
        }
    }
}
