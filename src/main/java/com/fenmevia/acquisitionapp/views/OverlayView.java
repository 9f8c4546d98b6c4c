/*
 * Draws a capture overlay: a background fill with a transparent window cut out, corner brackets or
 * a full border, optional guide lines, detected rectangles, per-quadrant error boxes with optional
 * debug text, and outlines built from line segments and corner points. Callers set the public
 * fields and lists, and each onDraw pass reads them. The window position is worked out again on
 * every pass from outerRect and innerRect and stored as leftPercentage and topPercentage. Segment
 * and point coordinates are scaled from referenceWidth and referenceHeight to the canvas size.
 * quadSegments is emptied once drawn. onSizeChanged passes the new size to a registered listener.
 */
package com.fenmevia.acquisitionapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenmevia.client.ImageProcessingSDK;
import com.belralor.com.TemplateEntry;
import com.belralor.com.Segment;
import com.belralor.com.FormKeyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class OverlayView extends View {
    public float lineTopPercent;
    public float lineBottomPercent;
    /**
     * Multiplies detected rect coordinates into window pixels, but only in the face-overlay block
     * of onDraw.
     */
    public float scale;
    public float strokeWidth;
    /**
     * Size of the coordinate space used by quadSegments and cornerPoints. The canvas size is
     * divided by these values, so a zero here gives infinite or NaN scale factors in float
     * division.
     */
    public float referenceWidth;
    public float referenceHeight;

    public boolean flagTopLeft;

    /**
     * Holds org.opencv Rect entries or null. Entry i is drawn with rectPaints.get(i), so there
     * must be no more entries than paints; initPaints creates four.
     */
    public Vector detectedRects = new Vector();
    private Vector rectPaints = new Vector();

    /**
     * Only the widths and heights of these rects are read. The window has innerRect's size and is
     * inset from the origin by half of outerRect's extra size.
     */
    public RectF outerRect;
    public RectF innerRect;
    private CanvasSizeListener canvasSizeListener;

    public Paint backgroundPaint;
    public Paint greenPaint;
    public boolean hideCorners;
    public boolean showLines;
    public Paint sidesPaint;
    private boolean sidesOn = false;

    /**
     * Filled by setTemplate. templateRect spans from 0 to the template's numerator horizontally
     * and 0 to its denominator vertically.
     */
    public List templateItems = new ArrayList();
    public RectF templateRect;

    public static interface CanvasSizeListener {
        void onCanvasSizeChanged(int width, int height);
    }

    public boolean showFaceOverlay;
    public boolean showDetectedRects;
    public boolean showShade;
    public Paint clearPaint;
    public Paint errorPaint;
    public Paint shadePaint;
    public Paint textPaint;

    /**
     * The four half-width, half-height quadrants of the window. They are rebuilt on every onDraw
     * and stay null until the first draw.
     */
    private RectF topLeftRect;
    private RectF topRightRect;
    private RectF bottomLeftRect;
    private RectF bottomRightRect;
    private float halfStrokeWidth;
    /**
     * Overwritten on every onDraw, so values given to the setters last only until the next draw.
     */
    private float leftPercentage;
    private float topPercentage;
    public boolean sideFlagBottomLeft;
    public boolean sideFlagBottomRight;
    public boolean sideFlagTopRight;

    /**
     * Shown only as debug text beside a flagged quadrant.
     */
    public int glareTopRight;
    public int focusTopLeft;
    public int glareTopLeft;

    public int focusTopRight;
    public int glareBottomLeft;
    public int focusBottomLeft;
    public int focusBottomRight;
    public int glareBottomRight;
    /**
     * Chooses how the quadrant flags map onto the quadrant rects.
     */
    public boolean mirrored;

    public Paint redFillPaint;

    /**
     * quadSegments is read as top, right, bottom, left. cornerPoints is read as top-left,
     * top-right, bottom-right, bottom-left. An x of Double.MAX_VALUE holds back the corner
     * outline.
     */
    public List quadSegments;
    public List cornerPoints;
    public Paint pointPaint;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.showFaceOverlay = true;
        this.showDetectedRects = true;
        this.showShade = true;
        this.halfStrokeWidth = strokeWidth / (float) 2.0;
        this.leftPercentage = 0.0f;
        this.topPercentage = 0.0f;
        this.mirrored = true;
        this.quadSegments = new ArrayList();
        this.cornerPoints = new ArrayList();
        this.initPaints();
        // The software layer type gives the view its own bitmap, so the CLEAR drawn with
        // clearPaint erases pixels to transparent instead of leaving an opaque hole in the
        // background fill.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Builds every paint used by onDraw. The green and sides stroke widths are taken from
     * strokeWidth here and set again on each draw, so a later strokeWidth change shows up on the
     * next pass. The text size is 15 times the display density; for example, density 2 gives 30px.
     * rectPaints receives four outline paints for indices 0 to 3.
     */
    protected void initPaints() {
        this.innerRect = new RectF();
        this.outerRect = new RectF();
        this.shadePaint = new Paint();
        this.shadePaint.setColor(Color.parseColor("#70000000"));
        this.shadePaint.setStyle(Paint.Style.FILL);
        this.greenPaint = new Paint();
        this.greenPaint.setColor(Color.parseColor("#ff00ff00"));
        this.greenPaint.setStrokeWidth(this.strokeWidth);
        this.greenPaint.setStyle(Paint.Style.STROKE);
        this.sidesPaint = new Paint();
        this.sidesPaint.setColor(Color.parseColor("#ff00ff00"));
        this.sidesPaint.setStrokeWidth(this.strokeWidth);
        this.sidesPaint.setStyle(Paint.Style.STROKE);
        this.errorPaint = new Paint();
        this.errorPaint.setColor(Color.parseColor("#ff0000"));
        this.errorPaint.setStrokeWidth((float) 10);
        this.errorPaint.setStyle(Paint.Style.STROKE);
        this.textPaint = new Paint();
        this.textPaint.setColor(Color.parseColor("#ff0000"));
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize(getResources().getDisplayMetrics().density * 15);
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.parseColor("#487D95"));
        this.rectPaints.add(this.createPaint("#ff00ff00"));
        this.rectPaints.add(this.createPaint("#ffffff00"));
        this.rectPaints.add(this.createPaint("#ff0000ff"));
        this.rectPaints.add(this.createPaint("#ff000000"));
        this.redFillPaint = new Paint();
        this.redFillPaint.setColor(Color.parseColor("#ffff0000"));
        this.redFillPaint.setStrokeWidth((float) 10);
        this.redFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.clearPaint = new Paint();
        this.clearPaint.setAntiAlias(true);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.pointPaint = new Paint();
        this.pointPaint.setColor(Color.YELLOW);
        this.pointPaint.setStyle(Paint.Style.FILL);
    }

    public float getLeftPercentage() {
        return this.leftPercentage;
    }

    /**
     * Returns null until setOnCanvasSizeFound has been called.
     */
    public CanvasSizeListener getOnCanvasSizeFound() {
        return this.canvasSizeListener;
    }

    public float getTopPercentage() {
        return this.topPercentage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Factors from reference space to canvas pixels. For example, a canvas 1080 wide with
        // referenceWidth 540 gives x = 2, so a point at 100 is drawn at 200.
        float x = (float) canvas.getWidth() / this.referenceWidth;
        float y = (float) canvas.getHeight() / this.referenceHeight;
        // Centers the window in the outer rect. For example, outer width 1000 and inner 800 give
        // left = 100; with a view width of 1000, leftPercentage becomes 100 * 100 / 1000 = 10.
        float left = (this.outerRect.width() - this.innerRect.width()) / (float) 2.0;
        float top = (this.outerRect.height() - this.innerRect.height()) / (float) 2.0;
        this.leftPercentage = (left * (float) 100.0) / (float) this.getWidth();
        this.topPercentage = (top * (float) 100.0) / (float) this.getHeight();
        // The order matters: the view is filled first, then the window is cleared to transparent,
        // then shade is drawn over it. Clearing before the fill would leave no hole.
        canvas.drawRect(0, 0, getWidth(), getHeight(), this.backgroundPaint);
        RectF face = new RectF();
        face.left = left;
        face.top = top;
        face.right = this.innerRect.width() + left;
        face.bottom = this.innerRect.height() + top;
        canvas.drawRect(face, this.clearPaint);
        if (this.showShade) {
            canvas.drawRect(face, this.shadePaint);
        }

        // Splits the window into four equal quadrants used by the error boxes.
        float horizontal = this.innerRect.width() / (float) 2.0;
        float vertical = this.innerRect.height() / (float) 2.0;
        this.topLeftRect = new RectF(left, top, left + horizontal, top + vertical);
        this.topRightRect = new RectF(left + horizontal, top, left + horizontal + horizontal, top + vertical);
        this.bottomLeftRect = new RectF(left, top + vertical, left + horizontal, top + vertical + vertical);
        this.bottomRightRect = new RectF(left + horizontal, top + vertical, left + horizontal + horizontal,
                top + vertical + vertical);
        // Applies the current strokeWidth again, since the field may have changed after the paints
        // were built.
        this.greenPaint.setStrokeWidth(this.strokeWidth);
        this.sidesPaint.setStrokeWidth(this.strokeWidth);
        // Each bracket arm is 15% of the window width, used for the vertical arms too; an 800px
        // window gives 120px arms. With sidesOn, each path runs one arm to the next corner, so
        // together the four paths trace the whole border.
        if (!this.hideCorners) {
            Path path = new Path();
            path.moveTo(left, top + (face.width() * 0.15F));
            path.lineTo(left, top);
            path.lineTo(sidesOn ? face.right : (face.left + (face.width() * 0.15F)), face.top);
            if (sidesOn) {
                canvas.drawPath(path, this.sidesPaint);
            } else {
                canvas.drawPath(path, this.greenPaint);
            }
            path.reset();

            path.moveTo(face.right - (face.width() * 0.15F), face.top);
            path.lineTo(face.right, face.top);
            path.lineTo(face.right, sidesOn ? face.bottom : (face.top + (face.width() * 0.15F)));
            if (sidesOn) {
                canvas.drawPath(path, this.sidesPaint);
            } else {
                canvas.drawPath(path, this.greenPaint);
            }
            path.reset();

            path.moveTo(face.right, face.bottom - (face.width() * 0.15F));
            path.lineTo(face.right, face.bottom);
            path.lineTo(sidesOn ? face.left : (face.right - (face.width() * 0.15F)), face.bottom);
            if (sidesOn) {
                canvas.drawPath(path, this.sidesPaint);
            } else {
                canvas.drawPath(path, this.greenPaint);
            }
            path.reset();

            path.moveTo(face.left, sidesOn ? face.top : (face.bottom - (face.width() * 0.15F)));
            path.lineTo(face.left, face.bottom);
            path.lineTo(face.left + (face.width() * 0.15F), face.bottom);
            if (sidesOn) {
                canvas.drawPath(path, this.sidesPaint);
            } else {
                canvas.drawPath(path, this.greenPaint);
            }
        }

        // Draws the window outline plus the two guide lines, with sidesPaint when sides are on and
        // greenPaint otherwise.
        if (showLines) {
            if (sidesOn) {
                canvas.drawRect(face, this.sidesPaint);
                canvas.drawLine(face.left, face.top + (face.height() * (lineTopPercent / 100)),
                        face.left + face.width(),
                        face.top + (face.height() * (lineTopPercent / 100)), sidesPaint);
                canvas.drawLine(face.left, face.top + (face.height() * (lineBottomPercent / 100)),
                        face.left + face.width(),
                        face.top + (face.height() * (lineBottomPercent / 100)), sidesPaint);
            } else {
                canvas.drawRect(face, this.greenPaint);
                canvas.drawLine(face.left, face.top + (face.height() * (lineTopPercent / 100)),
                        face.left + face.width(),
                        face.top + (face.height() * (lineTopPercent / 100)), greenPaint);
                canvas.drawLine(face.left, face.top + (face.height() * (lineBottomPercent / 100)),
                        face.left + face.width(),
                        face.top + (face.height() * (lineBottomPercent / 100)), greenPaint);
            }
        }

        // These rects are drawn in raw canvas coordinates, with no scale or window offset applied.
        if (this.showDetectedRects) {
            for (int i = 0; i < this.detectedRects.size(); ++i) {
                Rect rect = (Rect) this.detectedRects.get(i);
                // Null entries are skipped, but i still advances, so each paint stays tied to its
                // list position.
                if (rect != null) {
                    if (this.mirrored) {
                        canvas.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height,
                                (Paint) this.rectPaints.get(i));
                    } else {
                        canvas.drawRect((float) rect.x, (float) rect.y, (rect.x + rect.width), (float) (rect.y + rect.height),
                                (Paint) this.rectPaints.get(i));
                    }
                }
            }
        }
        if (this.showFaceOverlay) {
            // Only runs with exactly one detected rect. It reads templateRect, so it is skipped
            // until setTemplate has been called.
            if (this.detectedRects.size() == 1 && this.templateItems != null && this.templateRect != null) {
                Rect rect = (Rect) this.detectedRects.get(0);
                // Maps the rect into window space. For example, x = 10 with scale 2 and left 100
                // gives a left edge of 120.
                RectF detectedRect = new RectF(((float) rect.x * this.scale) + left, ((float) rect.y * this.scale) + top,
                        (float) ((double) left + (rect.br().x * (double) this.scale)),
                        (float) (top + (rect.br().y * (double) this.scale)));
                float detectedRect_width = detectedRect.width();
                float templateRect_width = this.templateRect.width();
                float detectedRect_height = detectedRect.height();
                float templateRect_height = this.templateRect.height();
                for (Object obj : this.templateItems) {
                    TemplateEntry.cast(obj);
                    try {
                        throw null;
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        // When not mirrored, each flag marks the quadrant rotated by one position
        if (this.mirrored) {
            // Each flag outlines its own quadrant. When SDK debug is enabled, it also writes the
            // glare and focus values at the quadrant's left edge, at its vertical center.
            if (this.flagTopLeft) {
                canvas.drawRect(this.topLeftRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareTopLeft + "\n Focus : " + this.focusTopLeft,
                            this.topLeftRect.left, this.topLeftRect.centerY(), this.textPaint);
                }
            }
            if (this.sideFlagTopRight) {
                canvas.drawRect(this.topRightRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareTopRight + "\n Focus : " + this.focusTopRight,
                            this.topRightRect.left, this.topRightRect.centerY(), this.textPaint);
                }
            }
            if (this.sideFlagBottomLeft) {
                canvas.drawRect(this.bottomLeftRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareBottomLeft + "\n Focus : " + this.focusBottomLeft,
                            this.bottomLeftRect.left, this.bottomLeftRect.centerY(), this.textPaint);
                }
            }
            if (this.sideFlagBottomRight) {
                canvas.drawRect(this.bottomRightRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareBottomRight + "\n Focus : " + this.focusBottomRight,
                            this.bottomRightRect.left, this.bottomRightRect.centerY(), this.textPaint);
                }
            }
        } else {
            // Mapping: top-left flag to the top-right rect, top-right to bottom-right,
            // bottom-right to bottom-left, and bottom-left to top-left. This is one step
            // clockwise.
            if (this.flagTopLeft) {
                canvas.drawRect(this.topRightRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareTopLeft + "\n Focus : " + this.focusTopLeft,
                            this.topRightRect.left, this.topRightRect.centerY(), this.textPaint);
                }
            }
            if (this.sideFlagTopRight) {
                canvas.drawRect(this.bottomRightRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareTopRight + "\n Focus : " + this.focusTopRight,
                            this.bottomRightRect.left, this.bottomRightRect.centerY(), this.textPaint);
                }
            }
            if (this.sideFlagBottomLeft) {
                canvas.drawRect(this.topLeftRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareBottomLeft + "\n Focus : " + this.focusBottomLeft,
                            this.topLeftRect.left, this.topLeftRect.centerY(), this.textPaint);
                }
            }
            if (this.sideFlagBottomRight) {
                canvas.drawRect(this.bottomLeftRect, this.errorPaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + this.glareBottomRight + "\n Focus : " + this.focusBottomRight,
                            this.bottomLeftRect.left, this.bottomLeftRect.centerY(), this.textPaint);
                }
            }
        }
        // The segments are scaled to canvas pixels and then pushed 50px outward from the window.
        // For example, the top segment moves up 50 and its start and end move 50 left and right,
        // which lengthens it.
        if (this.quadSegments.size() == 4) {
            Segment top_segment = (Segment) this.quadSegments.get(0);
            Segment right_segment = (Segment) this.quadSegments.get(1);
            Segment bottom_segment = (Segment) this.quadSegments.get(2);
            Segment left_segment = (Segment) this.quadSegments.get(3);
            Paint paint = sidesOn ? sidesPaint : greenPaint;
            canvas.drawLine((((float) top_segment.start.x) * x) - 50,
                    (((float) top_segment.start.y) * y) - 50,
                    (((float) top_segment.end.x) * x) + 50,
                    (((float) top_segment.end.y) * y) - 50, paint);
            canvas.drawLine((((float) right_segment.start.x) * x) + 50,
                    (((float) right_segment.start.y) * y) - 50,
                    (((float) right_segment.end.x) * x) + 50,
                    (((float) right_segment.end.y) * y) + 50, paint);
            canvas.drawLine((((float) bottom_segment.start.x) * x) + 50,
                    (((float) bottom_segment.start.y) * y) + 50,
                    (((float) bottom_segment.end.x) * x) - 50,
                    (((float) bottom_segment.end.y) * y) + 50, paint);
            canvas.drawLine((((float) left_segment.start.x) * x) - 50,
                    (((float) left_segment.start.y) * y) + 50,
                    (((float) left_segment.end.x) * x) - 50,
                    (((float) left_segment.end.y) * y) - 50, paint);
            // Clearing means a filled list is drawn on a single pass only. The caller must refill
            // it for the lines to appear again.
            this.quadSegments.clear();
        }
        // Every corner point is drawn as a 10px-radius dot, whatever the list size.
        for (int i = 0; i < cornerPoints.size(); i++) {
            Point p = (Point) cornerPoints.get(i);
            canvas.drawCircle((float) p.x * x, (float) p.y * y, 10, pointPaint);
        }
        // The closing outline is drawn only with exactly four points, none of them carrying the
        // Double.MAX_VALUE x marker.
        if (cornerPoints.size() == 4) {
            Point topLeft = (Point) cornerPoints.get(0);
            Point topRight = (Point) cornerPoints.get(1);
            Point bottomRight = (Point) cornerPoints.get(2);
            Point bottomLeft = (Point) cornerPoints.get(3);
            if (topLeft.x != Double.MAX_VALUE &&
                    topRight.x != Double.MAX_VALUE &&
                    bottomRight.x != Double.MAX_VALUE &&
                    bottomLeft.x != Double.MAX_VALUE) {
                canvas.drawLine((float) topLeft.x * x, (float) topLeft.y * y, (float) topRight.x * x,
                        (float) topRight.y * y, pointPaint);
                canvas.drawLine((float) topRight.x * x, (float) topRight.y * y, (float) bottomRight.x * x,
                        (float) bottomRight.y * y, pointPaint);
                canvas.drawLine((float) bottomRight.x * x, (float) bottomRight.y * y, (float) bottomLeft.x * x,
                        (float) bottomLeft.y * y, pointPaint);
                canvas.drawLine((float) bottomLeft.x * x, (float) bottomLeft.y * y, (float) topLeft.x * x,
                        (float) topLeft.y * y, pointPaint);
            }
        }
    }

    /**
     * Passes each new size to the listener if one is set; otherwise only the base class handles
     * it.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (this.canvasSizeListener != null) {
            this.canvasSizeListener.onCanvasSizeChanged(width, height);
        }
    }

    /**
     * Only holds until the next onDraw recomputes the value.
     */
    public void setLeftPercentage(float leftPercentage) {
        this.leftPercentage = leftPercentage;
    }

    public void setOnCanvasSizeFound(CanvasSizeListener onCanvasSizeFound) {
        this.canvasSizeListener = onCanvasSizeFound;
    }

    /**
     * Switches onDraw between brackets and a full border, and between the two paints. The change
     * shows on the next draw.
     */
    public void setSidesOn(boolean sidesOn) {
        this.sidesOn = sidesOn;
    }

    /**
     * A null template throws at template.frames. Items are cleared first; if clearing fails, the
     * error is logged and the new frames are appended to the old ones.
     */
    public void setTemplate(FormKeyManager template) {
        try {
            this.templateItems.clear();
        } catch (Exception e) {
            Log.d("SDK", "Overlay::: setTemplate exc " + e);
        }
        this.templateItems.addAll(template.frames);
        this.templateRect = new RectF(0.0F, 0.0F, (float) template.numerator, (float) template.denominator);
    }

    public void setTopPercentage(float topPercentage) {
        this.topPercentage = topPercentage;
    }

    /**
     * Makes a 2px outline paint. Color.parseColor throws IllegalArgumentException for a color
     * string it cannot parse.
     */
    public Paint createPaint(String color) {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(color));
        paint.setStrokeWidth(2F);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }
}
