package com.fenmevia.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.belralor.com.FaceOverlay;

public class FaceView extends View {
    private SparseArray faces;
    private Bitmap bitmap;
    private double scaleX;
    private double scaleY;

    private boolean drawBackground = true;
    private Paint backgroundPaint = new Paint();
    private Paint clearPaint;
    private Paint boxPaint;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // White background fill
        backgroundPaint.setColor(Color.WHITE);

        // Paint for clearing off the white
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Paint for a bright green box outline
        boxPaint = new Paint();
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5);

        // Render this view in a software layer
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private double computeScale(Canvas canvas) {
        // Compute the factors to fit the image in the given view size based on width
        // and height, and return the smaller one
        double width = canvas.getWidth();
        double height = canvas.getHeight();

        double imageWidth = bitmap.getWidth();
        double imageHeight = bitmap.getHeight();

        double scaleX = width / imageWidth;
        double scaleY = height / imageHeight;
        double scale = Math.min(scaleX, scaleY);

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // We need to have an original bitmap to work with
        if (bitmap != null) {
            double scale = computeScale(canvas);
                if (faces != null) {
                    drawFaces(canvas, scale);
                }
        }
    }

    private void drawFaces(Canvas canvas, double scale) {

        // Fill the canvas
        if (drawBackground) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        }

        if (faces.size() > 0) {
            Object face = faces.valueAt(0);
            FaceOverlay.handleFace(face);
            throw null;
        }
    }
}
