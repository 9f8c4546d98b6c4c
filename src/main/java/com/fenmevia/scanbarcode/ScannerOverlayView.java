/*
 * Each draw recomputes the scan window from the current view size, so the window follows any
 * resize, then paints translucent bands around it and strokes its edge.
 */
package com.fenmevia.scanbarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the barcode camera preview: dims the preview outside a centred scan window and
 * outlines the window.
 */
public class ScannerOverlayView extends View {
    private final Paint dim = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF window = new RectF();

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dim.setColor(Color.argb(128, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        // Four density-independent pixels, converted to pixels so the outline looks equally thick
        // on any screen.
        border.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float side = Math.min(w, h) * 0.8f;
        // The window is 80% of the shorter side wide and half that tall; for a 1000 x 2000 view,
        // side is 800, giving left 100, right 900, top 800, bottom 1200.
        window.set((w - side) / 2, (h - side / 2) / 2, (w + side) / 2, (h + side / 2) / 2);
        // The top and bottom bands span the full width and the side bands only the window's
        // height, so the four never overlap and the dimming stays even.
        canvas.drawRect(0, 0, w, window.top, dim);
        canvas.drawRect(0, window.bottom, w, h, dim);
        canvas.drawRect(0, window.top, window.left, window.bottom, dim);
        canvas.drawRect(window.right, window.top, w, window.bottom, dim);
        canvas.drawRect(window, border);
    }
}
