package com.fenmevia.docdetect.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the camera preview; each draw hands the canvas to the draw callback the
 * screen has set.
 */
public class OverlayView extends View {

    public interface DrawCallback {
        void drawCallback(Canvas canvas);
    }

    private DrawCallback callback;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setDrawCallback(DrawCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
        if (callback != null) {
            callback.drawCallback(canvas);
        }
    }
}
