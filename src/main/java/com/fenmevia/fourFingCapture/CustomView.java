/*
 * Draws a hand-guide overlay. Each onDraw fills the whole view with a translucent tint, then
 * erases a window made of a rectangle and a half-oval so the content underneath shows through. It
 * then labels each finger segment of the current detector with a quality word coloured by band,
 * optionally traces segment contours, and outlines any label boxes. The window comes from
 * handRect, given in percent of the view, and the leftHand flag decides its rounded end and the
 * side the labels go on. setHand and setHandData swap the data and request a redraw, while
 * setLeftHand and setBottomMaskPercentage only store values for the next draw.
 */
package com.fenmevia.fourFingCapture;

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
import com.fenmevia.imageprocessing.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

public class CustomView extends View {
    /**
     * Rewritten by every onDraw as the current window stretched bandOffset pixels above and below;
     * being static, all instances share the last one drawn, and it is null before the first draw.
     */
    public static RectF bandRect;
    /**
     * Raw pixels, not scaled by screen density.
     */
    private static int bandOffset = 150;
    private boolean drawContours = false;
    private Paint strokePaint;
    private Rect handRect;
    //mat to draw
    private FingerDetector hand = new FingerDetector(new Size(0, 0));
    private boolean leftHand;
    private int partialColor = Color.parseColor("#ff7f00");
    /**
     * onDraw casts each element to LabelBox, whose box holds fractions of the view size, so 0.5
     * maps to the middle.
     */
    public List labels = new Vector();
    // Paint and Path for drawing
    private Paint labelPaint;
    /**
     * Percent of view width: for the left hand it is added to handRect.x before scaling, for the
     * right hand the matching pixel count is cut off the right edge of the erased window and of
     * bandRect.
     */
    private double bottomMaskPercentage;
    private Path path = new Path();
    private ArrayList contourPoints = new ArrayList();
    public Paint textPaint;
    public Paint accentPaint;
    public Paint outlinePaint;

    public Paint fillPaint;

    public Paint clearPaint;

    /**
     * Text size follows screen density, 18 times density, so 54 pixels at density 3, while the
     * label paint uses a fixed 50 pixels.
     */
    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.RED); // Initial color
        strokePaint.setStrokeWidth(5);

        handRect = new Rect(0, 0, 100, 100); // Initial rectangle

        drawContours = false;

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.RED); // Initial color
        textPaint.setStrokeWidth(5);
        float scale = getResources().getDisplayMetrics().density;
        float textSize = scale * 18;
        textPaint.setTextSize(textSize);

        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setColor(Color.YELLOW); // Initial color
        accentPaint.setStrokeWidth(5);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.LTGRAY); // Initial color
        outlinePaint.setStrokeWidth(10);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // The alpha byte 0x80 makes the tint roughly half transparent.
        fillPaint.setColor(Color.parseColor("#80487D95"));

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode zeroes every destination pixel this paint covers, so shapes drawn with it
        // erase the tint instead of adding colour.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Paint settings
        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(5);
        labelPaint.setColor(Color.GREEN);
        labelPaint.setTextSize(50);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Software layer so the CLEAR xfermode cuts through the overlay

    }

    /**
     * Replaces both the detector and the window; invalidate only schedules onDraw, it does not
     * draw immediately.
     */
    public void setHandData(FingerDetector finger, Rect handRect, boolean refresh) {
        this.hand = finger;
        this.handRect = handRect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Axes are swapped because frame points are drawn a quarter turn rotated: point (x, y)
        // lands at (canvas width minus y times scaleX, x times scaleY). For a 1280 by 720 frame on
        // a 1080 by 1920 canvas, scaleX = 1080/720 = 1.5 and scaleY = 1920/1280 = 1.5.
        float scaleX = (float) canvas.getWidth() / (float) hand.frameSize.height;
        float scaleY = (float) canvas.getHeight() / (float) hand.frameSize.width;

        path.reset();

        // The tint goes down first so the CLEAR shapes drawn next can cut the window out of it.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), fillPaint);

        // Geometry follows the flag from setLeftHand, while drawScore is handed hand.isLeftHand()
        // instead.
        if (leftHand) {
            textPaint.setTextAlign(Paint.Align.LEFT);

            // handRect is read as percentages, and its width and height serve directly as right
            // and bottom edges. Example: canvas width 1000, x 10, bottomMaskPercentage 5 and width
            // 80 give startW 150 and endW 800.
            float startW = (float) (canvas.getWidth() * ((handRect.x + bottomMaskPercentage) / 100.0));
            float startH = (float) (canvas.getHeight() * (handRect.y / 100.0));
            float endW = (float) (canvas.getWidth() * (handRect.width / 100.0));
            float endH = (float) (canvas.getHeight() * (handRect.height / 100.0));

            RectF handHighlight = new RectF(startW, startH, endW, endH);

            // Half of endW: with endW 800 the oval spans 400 to 800 with its centre at 600, so the
            // rectangle from startW to 600 plus the oval's right half form a window squared on the
            // left and rounded on the right.
            float outlineOffset = (100f - 50f) / 100 * endW;
            RectF pointerRect = new RectF(outlineOffset, startH, endW, endH);
            float pointerOffset = pointerRect.width() / 2;

            RectF clearRect = new RectF(startW, startH, outlineOffset + pointerOffset, endH);

            bandRect = new RectF(startW, startH - bandOffset, endW, endH + bandOffset);

            // Canvas angles start at three o'clock and run clockwise, so 270 with a sweep of 180
            // covers twelve through three to six, the right half, filled up to its vertical
            // diameter.
            canvas.drawArc(pointerRect, 270, 180, false, clearPaint);
            canvas.drawRect(clearRect, clearPaint);

            // Each segment gets an equal slice of the window height; with no segments the float
            // division yields infinity rather than throwing, and the loop draws nothing.
            float rectBoxHeight = handHighlight.height() / hand.segments.size();

            float maxRectWidth = canvas.getWidth();

            RectF boxRect = null;
            // Only segments with left points get a box, and each box starts at the previous one's
            // bottom, so skipped segments leave no gap: with startH 200 and slices of 100, the
            // first two boxes span 200 to 300 and 300 to 400.
            for (int i = 0; i < hand.segments.size(); i++) {
                if (hand.segments.get(i).leftPoints.size() > 0) {
                    // Left-hand boxes run from the window's right edge to the canvas edge, so
                    // left-aligned words sit just right of the window.
                    if (boxRect == null)
                        boxRect = new RectF(endW, startH, maxRectWidth, startH + rectBoxHeight);
                    else
                        boxRect = new RectF(endW, boxRect.bottom, maxRectWidth, boxRect.bottom + rectBoxHeight);

                    // Any exception while reading this segment's values or drawing is logged, only
                    // this label is skipped, and the loop goes on.
                    try {
                        // HandSegment starts quality at -1 and reset returns it there, so an
                        // unscored segment falls in the poor band. Boundaries belong to the lower
                        // band: exactly 60 reads good and exactly 30 reads poor.
                        float qual = hand.segments.get(i).quality;
                        int prev_e = hand.prevEdges.get(i);
                        int post_e = hand.postEdges.get(i);

                        // Bands: above 60 excellent, above 50 good, above 30 fair, 30 or below poor.
                        // accentPaint takes the same colour as the text.
                        if (qual > 60) {
                            // draw on canvas
                            textPaint.setColor(Color.GREEN);

                            String exclText = getContext().getString(R.string.excellent);
                            drawScore(exclText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(Color.GREEN);

                        } else if (qual > 50 && qual <= 60) {
                            // draw on canvas
                            textPaint.setColor(Color.GREEN);
                            String goodText = getContext().getString(R.string.good);

                            drawScore(goodText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(Color.GREEN);
                        } else if (qual > 30 && qual <= 50) {
                            // draw on canvas
                            textPaint.setColor(partialColor);
                            String fairText = getContext().getString(R.string.fair);
                            drawScore(fairText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(partialColor);


                        } else if (qual <= 30) {
                            // draw on canvas
                            textPaint.setColor(Color.RED);

                            String poorText = getContext().getString(R.string.poor);

                            drawScore(poorText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(Color.RED);
                        }
                    } catch (Exception e) {
                        Log.d("CustomView 4F", "" + e);
                    }
                }
            }

        }else{
            // Right-hand labels are right-aligned at startW, so the words extend left of the
            // window.
            textPaint.setTextAlign(Paint.Align.RIGHT);

            float startW = (float) (canvas.getWidth() * (handRect.x / 100.0));
            float startH = (float) (canvas.getHeight() * (handRect.y / 100.0));
            float endW = (float) (canvas.getWidth() * (handRect.width / 100.0));
            float endH = (float) (canvas.getHeight() * (handRect.height / 100.0));

            RectF handHighlight = new RectF(startW, startH, endW, endH);

            float outlineOffset = (100f - 50f) * endW / 100f;
            // The oval runs from startW to half of endW; its left half gives the window its
            // rounded left end.
            RectF pointerRect = new RectF(startW, startH, outlineOffset, endH);
            float pointerOffset = pointerRect.width() / 2;

            // Starts at the oval's horizontal centre and ends bottomMaskPercentage of the canvas
            // width short of endW, truncated to whole pixels: canvas 1000 and mask 5 trim 50
            // pixels.
            RectF clearRect = new RectF(startW + pointerOffset, startH, endW - (int) (canvas.getWidth() * bottomMaskPercentage / 100), endH);

            bandRect = new RectF(startW, (startH) - bandOffset, endW - (int) (canvas.getWidth() * bottomMaskPercentage / 100), endH + bandOffset);

            // A negative sweep runs counter-clockwise from twelve through nine to six, covering
            // the left half.
            canvas.drawArc(pointerRect, 270, -180, false, clearPaint);
            canvas.drawRect(clearRect, clearPaint);

            float rectBoxHeight = handHighlight.height() / hand.segments.size();

            RectF boxRect = null;
            for (int i = 0; i < hand.segments.size(); i++) {
                if (hand.segments.get(i).leftPoints.size() > 0) {
                    // These boxes have zero width at startW; only their top and height matter,
                    // since they fix the text baseline.
                    if (boxRect == null)
                        boxRect = new RectF(startW, startH, startW, startH + rectBoxHeight);
                    else
                        boxRect = new RectF(startW, boxRect.bottom, startW, boxRect.bottom + rectBoxHeight);

                    try {
                        float qual = hand.segments.get(i).quality;
                        int prev_e = hand.prevEdges.get(i);
                        int post_e = hand.postEdges.get(i);

                        if (qual > 60) {
                            // draw on canvas
                            textPaint.setColor(Color.GREEN);

                            String exclText = getContext().getString(R.string.excellent);

                            drawScore(exclText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(Color.GREEN);

                        } else if (qual > 50 && qual <= 60) {
                            // draw on canvas
                            textPaint.setColor(Color.GREEN);
                            String goodText = getContext().getString(R.string.good);

                            drawScore(goodText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(Color.GREEN);
                        } else if (qual > 30 && qual <= 50) {
                            // draw on canvas
                            textPaint.setColor(partialColor);
                            String fairText = getContext().getString(R.string.fair);
                            drawScore(fairText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(partialColor);


                        } else if (qual <= 30) {
                            // draw on canvas
                            textPaint.setColor(Color.RED);

                            String poorText = getContext().getString(R.string.poor);

                            drawScore(poorText, boxRect, canvas, hand.isLeftHand(), textPaint);
                            accentPaint.setColor(Color.RED);
                        }
                    } catch (Exception e) {
                        Log.d("CustomView 4F", "" + e);
                    }
                }
            }

        }

        // Traces each segment as open polylines, left points in red, tip points in yellow and
        // right points in green, all through the rotated mapping of scaleX and scaleY.
        if (drawContours) {
            for (int i = 0; i < hand.segments.size(); i++) {
                contourPoints = hand.segments.get(i).leftPoints;
                if (contourPoints.size() > 0) {
                    path.reset();
                    strokePaint.setColor(Color.RED); // Red stroke for the path
                    // With scale 1.5 on a 1080-wide canvas, frame point (100, 200) becomes x =
                    // 1080 − 300 = 780 and y = 150.
                    float x = canvas.getWidth() - (float) ((Point) contourPoints.get(0)).y * scaleX;
                    float y = (float) ((Point) contourPoints.get(0)).x * scaleY;
                    path.moveTo(x, y);
                    for (int j = 1; j < contourPoints.size(); j++) {
                        x = canvas.getWidth() - (float) ((Point) contourPoints.get(j)).y * scaleX;
                        y = (float) ((Point) contourPoints.get(j)).x * scaleY;
                        path.lineTo(x, y);
                    }
                    canvas.drawPath(path, strokePaint); // Draw outline
                }

                try {
                    // This check still reads the left-point list held in contourPoints; the switch
                    // to tipPoints happens inside, and if that list is empty the get(0) exception
                    // lands in the catch below.
                    if (contourPoints.size() > 0) {
                        path.reset();
                        strokePaint.setColor(Color.YELLOW); // Yellow stroke for the tip points
                        contourPoints = hand.segments.get(i).tipPoints;

                        float x = canvas.getWidth() - (float) ((Point) contourPoints.get(0)).y * scaleX;
                        float y = (float) ((Point) contourPoints.get(0)).x * scaleY;
                        path.moveTo(x, y);

                        for (int j = 1; j < contourPoints.size(); j++) {
                            x = canvas.getWidth() - (float) ((Point) contourPoints.get(j)).y * scaleX;
                            y = (float) ((Point) contourPoints.get(j)).x * scaleY;
                            path.lineTo(x, y);
                        }
                        canvas.drawPath(path, strokePaint); // Draw outline
                    }

                } catch (Exception e) {
                    Log.d("CustomView 4F", "" + e);
                }
                contourPoints = hand.segments.get(i).rightPoints;
                if (contourPoints.size() > 0) {
                    path.reset();
                    strokePaint.setColor(Color.GREEN); // Green stroke for the path
                    float x = canvas.getWidth() - (float) ((Point) contourPoints.get(0)).y * scaleX;
                    float y = (float) ((Point) contourPoints.get(0)).x * scaleY;
                    path.moveTo(x, y);
                    for (int j = 1; j < contourPoints.size(); j++) {
                        x = canvas.getWidth() - (float) ((Point) contourPoints.get(j)).y * scaleX;
                        y = (float) ((Point) contourPoints.get(j)).x * scaleY;
                        path.lineTo(x, y);
                    }
                    canvas.drawPath(path, strokePaint); // Draw outline
                }

            }
        }

        // Boxes are scaled by the view's own width and height: left 0.25 on an 800-wide view gives
        // 200.
        if (labels.size() > 0) {
            for (LabelBox labelResponse : (List<LabelBox>) labels) {

                RectF box = labelResponse.box;

                RectF scaledRect = new RectF(box.left * getWidth(), box.top * getHeight(), box.right * getWidth(), box.bottom * getHeight());

                canvas.drawRect(scaledRect, labelPaint);
                // Text only appears in debug mode, 5 pixels right and 55 pixels below the box's
                // top-left corner so the 50-pixel text sits inside the box.
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText(labelResponse.label, box.left * getWidth() + 5, box.top * getHeight() + 55, labelPaint);
                }
            }
        }
    }

    public void setBottomMaskPercentage(double bottomMaskPercentage) {
        this.bottomMaskPercentage = bottomMaskPercentage;
    }

    public void setHand(Rect handRect) {
        this.handRect = handRect;
        invalidate(); // Redraw when a new Rect is set
    }

    /**
     * Stores the flag without invalidating, so the new side shows on the next redraw.
     */
    public void setLeftHand(boolean leftHand) {
        this.leftHand = leftHand;
    }

    public void setHand(FingerDetector hand) {
        this.hand = hand;
        invalidate(); // Redraw when contour is updated
    }

    /**
     * The baseline sits at the box's vertical middle; which side of rectToDraw.left the text falls
     * on depends on the alignment onDraw set on textPaint.
     */
    private void drawScore(String string, RectF rectToDraw, Canvas canvas, boolean isLeft, Paint textPaint) {
        canvas.save();

        if (isLeft) {
            canvas.drawText(string, rectToDraw.left, rectToDraw.top + (rectToDraw.height() / 2f), textPaint);
        } else {
            canvas.drawText(string, rectToDraw.left, rectToDraw.top + (rectToDraw.height() / 2f), textPaint);
        }
        canvas.restore();
    }
    /**
     * Maps a rectangle given in fractions of the view to pixels, the same scaling the label boxes
     * use: 0.5 of an 800-wide view is 400.
     */
    public RectF toViewRect(RectF area) {
        return new RectF(area.left * getWidth(), area.top * getHeight(), area.right * getWidth(), area.bottom * getHeight());
    }

}
