/*
 * Draws a translucent white layer over the whole view with an oval hole cut through it and a
 * colored ring around the hole. Callers set ovalBounds, outlineColor and showOval, then redraw;
 * when showOval is false nothing is drawn.
 */
package com.fenmevia.passivefacedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OvalView extends View {
    private Paint clearPaint;
    public Paint outsidePaint;
    public int outlineColor=Color.GRAY;
    public RectF ovalBounds = new RectF();
    private Paint strokePaint;
    public boolean showOval=true;

    public OvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer makes the CLEAR paint erase this view's own pixels, leaving a
        // see-through hole rather than a solid one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        outsidePaint = new Paint();
        outsidePaint.setColor(Color.parseColor("#FFFFFF"));
        // Alpha 95 of 255 keeps the white layer about 37% opaque.
        outsidePaint.setAlpha(95);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showOval){
            strokePaint.setColor(outlineColor);
            canvas.drawRect(0, 0, getWidth(), getHeight(), outsidePaint);
            canvas.drawOval(ovalBounds, clearPaint);
            // The ring is drawn after the clear so the erase does not remove it.
            canvas.drawOval(ovalBounds, strokePaint);
        }

    }
}
