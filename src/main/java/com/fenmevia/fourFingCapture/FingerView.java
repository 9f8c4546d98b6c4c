/*
 * Draws outline rectangles in one turquoise stroke: a list replaced through setRectangles on the
 * main thread, plus a search rectangle that getSearchRectangle derives on every draw from
 * percentage margins and the current view size.
 */
package com.fenmevia.fourFingCapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FingerView extends View {
    /**
     * setRectangles empties and refills this list, but the Rect objects stored are the caller's
     * own, not copies.
     */
    private final List<Rect> rectangles = new ArrayList<>();
    /**
     * Margins in percent: top and bottom of view height, side of view width and applied to both
     * sides; any of them at 0 turns the search rectangle off.
     */
    public int searchTop = 0;
    public int searchBottom = 0;
    public int searchSide = 0;
    private Paint paint;

    public FingerView(Context context) {
        super(context);
        initPaint(context, null);
    }

    public FingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    public FingerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context, attrs);
    }

    private void initPaint(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(Color.rgb(64, 224, 208));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    private void checkMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();
        // A thread without a looper gets null from myLooper, so it fails this check too.
        if (mainLooper != myLooper) {
            throw new IllegalThreadStateException("This method must be called from the main thread");
        }
    }

    /**
     * Integer percent arithmetic truncates: a 600 by 1000 view with top 10, bottom 20 and side 5
     * gives left 30, top 100, right 570 and bottom 800. A new Rect is built on each call.
     */
    public Rect getSearchRectangle() {
        Rect selfRect = new Rect();

        if (searchTop == 0 || searchBottom == 0 || searchSide == 0)
            return null;

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        int searchTopPixels = (searchTop * viewHeight) / 100;
        int searchBottomPixels = (searchBottom * viewHeight) / 100;

        int searchSidePixels = (searchSide * viewWidth) / 100;

        selfRect.top = searchTopPixels;
        selfRect.left = searchSidePixels;

        selfRect.right = viewWidth - searchSidePixels;
        selfRect.bottom = viewHeight - searchBottomPixels;

        return selfRect;
    }

    public int getViewHeight() {
        return getHeight();
    }

    public int getViewWidth() {
        return getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Rect rect : rectangles) {
            canvas.drawRect(rect, paint);
        }

        Rect searchRectangle = getSearchRectangle();

        if (searchRectangle != null) {
            canvas.drawRect(searchRectangle, paint);
        }
    }

    public void setRectangles(List<Rect> rects) {
        // Throws before changing anything when called off the main thread; the list is emptied
        // before the loop, so a null argument throws after clearing.
        checkMainThread();
        rectangles.clear();

        for (Rect rect : rects) {
            rectangles.add(rect);
        }

        invalidate();
    }
}
