/*
 * Draws detection feedback over a camera preview. onResults takes recognitions and rebuilds two
 * lists: screen-space boxes in results, mapped with the matrix from the latest draw call, and
 * frame-space boxes in trackedBoxes, which draw maps itself. draw paints a tint, the document or
 * face region with its scan line, and the tracked boxes, building a fresh frame-to-screen matrix
 * from the values set by setFrameSize. The public methods are synchronized on the instance, so the
 * thread that delivers results and the drawing thread share the lists and the matrix in turn.
 */
package com.belralor.com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenmevia.client.ImageProcessingSDK;
import com.belralor.com.BitmapRecognizer.Recognition;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DetectionOverlay {

    /**
     * Public and set from outside; when null, draw uses the default tint and skips all region
     * drawing, and tracked boxes are always drawn.
     */
    public DetectionResult overlayStyle;

    public int frameWidth;
    public int frameHeight;
    /**
     * Degrees of frame rotation; any value with rotation % 180 == 90 swaps frame width and height
     * when the frame is fitted to the canvas.
     */
    private int rotation;
    /**
     * Fifteen colors; the array length also caps how many boxes processDetections keeps per batch,
     * though every tracked box gets only the first entry.
     */
    private static final int[] BOX_COLORS = {
            Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE,
            Color.parseColor("#55FF55"),
            Color.parseColor("#FFA500"),
            Color.parseColor("#FF8888"),
            Color.parseColor("#AAAAFF"),
            Color.parseColor("#FFFFAA"),
            Color.parseColor("#55AAAA"),
            Color.parseColor("#AA33AA"),
            Color.parseColor("#0D0068")
    };

    /**
     * Stores frame size in frame pixels and rotation; draw uses them to scale normalized regions
     * and build the matrix, so this should run before the first draw.
     */
    public synchronized void setFrameSize(final int width, final int height, final int rotation) {
        frameWidth = width;
        frameHeight = height;
        this.rotation = rotation;
    }

    /**
     * Draws each entry of results, already in screen coordinates, as a red outline with its
     * confidence printed at the top-left corner and again centered through labelRenderer; the
     * Paint objects are rebuilt on every call.
     */
    public synchronized void drawResults(final Canvas canvas) {

        final Paint textPaintTwo = new Paint();
        textPaintTwo.setColor(Color.WHITE);
        textPaintTwo.setTextSize(60f);

        final Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAlpha(200);
        paint.setStyle(Style.STROKE);

        for (final Pair<Float, RectF> result : results) {
            final RectF box = result.second;

            canvas.drawRect(box, paint);
            canvas.drawText(result.first + "", box.left, box.top, textPaintTwo);
            labelRenderer.drawLabel(
                    canvas,
                    box.centerX(),
                    box.centerY(),
                    result.first + ""
            );
        }
    }

    /**
     * Screen-space boxes with their confidences, rebuilt by every processDetections call; it also
     * keeps boxes too small to track.
     */
    @NonNull
    final List<Pair<Float, RectF>> results = new LinkedList<>();

    @NonNull
    private final TagLogger logger = new TagLogger();

    /**
     * The timeout value is only logged; it does not change processing.
     */
    public synchronized void onResults(@NonNull final List<Recognition> detectionList, final long timeout) {
        logger.info("Processing %d results from %d", detectionList.size(), timeout);
        processDetections(detectionList);
    }

    /**
     * Rebuilt by every draw call; stays null until the first draw.
     */
    @Nullable
    private Matrix screenMatrix;

    @Nullable
    private Matrix getScreenMatrix() {
        return screenMatrix;
    }

    /**
     * Filled in palette order by the constructor.
     */
    @NonNull
    private final Queue<Integer> pendingColors = new LinkedList<>();

    /**
     * Boxes in frame pixels; draw maps them to the screen on each pass, so they follow later
     * changes to frame size or rotation.
     */
    @NonNull
    private final List<TrackedObject> trackedBoxes = new LinkedList<>();

    /**
     * Its color is reassigned for each tracked box in draw and reset to blue afterwards, so the
     * color it starts a frame with comes from the previous pass.
     */
    @NonNull
    private final Paint boxPaint = new Paint();
    @NonNull
    private final Paint textPaint = new Paint();
    @NonNull
    private final Paint strokePaint = new Paint();
    @NonNull
    private final Paint lineStrokePaint = new Paint();
    /**
     * CLEAR mode erases pixels, punching the tint out of whatever rectangle it fills.
     */
    @NonNull
    private final Paint clearPaint = new Paint();
    @NonNull
    private final Paint redStrokePaint = new Paint();
    /**
     * 18 dp in pixels; also the line spacing for the stacked debug labels.
     */
    private final float textSize;
    @NonNull
    private final TextRenderer labelRenderer;

    public DetectionOverlay(@NonNull Context context) {
        super();

        for (int color : BOX_COLORS) {
            pendingColors.add(color);
        }

        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Style.STROKE);
        boxPaint.setStrokeWidth(10.0f);
        boxPaint.setStrokeCap(Cap.ROUND);
        boxPaint.setStrokeJoin(Join.ROUND);
        boxPaint.setStrokeMiter(100);

        // Converts dp to pixels by screen density; at density 2.0 this gives 36 px.
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        labelRenderer = new TextRenderer(textSize);

        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextSize(textSize);

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(20.0f);
        strokePaint.setStrokeCap(Cap.ROUND);
        strokePaint.setStrokeJoin(Join.ROUND);
        strokePaint.setStrokeMiter(100);

        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setStyle(Style.STROKE);
        redStrokePaint.setStrokeWidth(2.0f);
        redStrokePaint.setStrokeCap(Cap.ROUND);
        redStrokePaint.setStrokeJoin(Join.ROUND);
        redStrokePaint.setStrokeMiter(100);

        lineStrokePaint.setColor(Color.WHITE);
        lineStrokePaint.setStyle(Style.STROKE);
        lineStrokePaint.setStrokeWidth(11.0f);
        lineStrokePaint.setStrokeCap(Cap.ROUND);
        lineStrokePaint.setStrokeJoin(Join.ROUND);
        lineStrokePaint.setStrokeMiter(100);

        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    /** The face box found in the current frame, in frame pixels; null when none. */
    private RectF documentRect;

    /**
     * Rectangle in frame pixels; passing null stops the box from being drawn.
     */
    public synchronized void setDocumentRect(RectF rect) {
        documentRect = rect;
    }

    /**
     * Tints the canvas, rebuilds the matrix, then draws the document box, the style-driven region
     * and scan line, and finally the tracked boxes, in that order so later layers sit on top.
     */
    public synchronized void draw(@NonNull final Canvas canvas) {

        // rawText is parsed as a color; any parse failure is caught and the fixed default tint is
        // used instead.
        if (overlayStyle != null && !StringHelper.isBlank(overlayStyle.rawText)) {
            try {
                canvas.drawColor(Color.parseColor(overlayStyle.rawText));
            } catch (Exception e) {
                e.printStackTrace();
                canvas.drawColor(Color.parseColor("#50FFFFFF"));
            }
        } else {
            canvas.drawColor(Color.parseColor("#50FFFFFF"));
        }
        // Scale that fits the possibly rotated frame inside the canvas; for a 640x480 frame at 90
        // degrees on a 1080x1920 canvas, 1920/640 = 3 and 1080/480 = 2.25, so 2.25 wins and the
        // destination is 1080x1440.
        final boolean rotated = rotation % 180 == 90;
        final float multiplier =
                Math.min(
                        canvas.getHeight() / (float) (rotated ? frameWidth : frameHeight),
                        canvas.getWidth() / (float) (rotated ? frameHeight : frameWidth));

        screenMatrix =
                YuvImageUtils.createTransformMatrix(
                        frameWidth,
                        frameHeight,
                        (int) (multiplier * (rotated ? frameHeight : frameWidth)),
                        (int) (multiplier * (rotated ? frameWidth : frameHeight)),
                        rotation,
                        true,
                        canvas.getWidth(),
                        canvas.getHeight()
                );

        // Skipped while frame size is unset, since the matrix would be built from zero dimensions.
        if (documentRect != null && frameWidth > 0 && frameHeight > 0) {
            final RectF documentScreenRect = new RectF(documentRect);
            screenMatrix.mapRect(documentScreenRect);
            canvas.drawRect(documentScreenRect, boxPaint);
        }

        if (overlayStyle != null) {


            // isValid chooses the orientation field as stroke color, otherwise the height field;
            // both outline and scan line share it.
            if (overlayStyle.isValid) {
                strokePaint.setColor(overlayStyle.orientation);
                lineStrokePaint.setColor(overlayStyle.orientation);
            } else {
                strokePaint.setColor(overlayStyle.height);
                lineStrokePaint.setColor(overlayStyle.height);
            }

            // Inverted mode outlines documentRegion; only the non-blurred case rotates the region
            // and writes statusText inside it.
            if (overlayStyle.isInverted) {
                RectF documentRegion;
                if (overlayStyle.isBlurred) {
                    documentRegion = overlayStyle.documentRegion;
                    // Region coordinates are fractions of the frame, scaled to frame pixels before
                    // the screen matrix maps them.
                    documentRegion = new RectF(documentRegion.left * frameWidth, documentRegion.top * frameHeight
                            , documentRegion.right * frameWidth, documentRegion.bottom * frameHeight);
                    getScreenMatrix().mapRect(documentRegion);
                } else {
                    documentRegion = rotateRect(overlayStyle.documentRegion);
                    documentRegion = new RectF(documentRegion.left * frameWidth, documentRegion.top * frameHeight
                            , documentRegion.right * frameWidth, documentRegion.bottom * frameHeight);
                    getScreenMatrix().mapRect(documentRegion);

                    textPaint.setColor(overlayStyle.width);
                    canvas.drawText(overlayStyle.statusText, (int) (documentRegion.left + (documentRegion.width() * 0.1f))
                            , documentRegion.top + (documentRegion.height() / 2), textPaint);
                }
                // Stroke first, then clear: the clear erases the tint inside the region along with
                // the inner half of the stroke, leaving the outer half visible.
                canvas.drawRect(documentRegion, strokePaint);
                canvas.drawRect(documentRegion, clearPaint);
            } else {
                if (overlayStyle.faceRegion != null) {
                    RectF faceRegion = rotateRect(overlayStyle.faceRegion);
                    faceRegion = new RectF(faceRegion.left * frameWidth, faceRegion.top * frameHeight
                            , faceRegion.right * frameWidth, faceRegion.bottom * frameHeight);
                    getScreenMatrix().mapRect(faceRegion);
                    canvas.drawRect(faceRegion, strokePaint);
                    canvas.drawRect(faceRegion, clearPaint);

                    // Inner rectangle inset by 7.5% per side; for a 400 px wide region, left moves
                    // in 30 px and width becomes 340 px.
                    if ((overlayStyle.isPassport || overlayStyle.isNationalId) && !overlayStyle.hasGlare) {

                        // Calculate the coordinates for the second rectangle (slightly inside the previous one)
                        double offset = 0.075; // Adjust this value to control the offset
                        float left = (float) (faceRegion.left + (faceRegion.width() * offset));
                        float top = (float) (faceRegion.top + (faceRegion.height() * offset));
                        float right = (float) (faceRegion.width() - (faceRegion.width() * 2 * offset)) + left;
                        float bottom = (float) (faceRegion.height() - (faceRegion.height() * 2 * offset)) + top;

                        // Create and draw the second rectangle
                        RectF secondRect = new RectF(left, top, right, bottom);
                        canvas.drawRect(secondRect, redStrokePaint);
                    }

                    if (overlayStyle.isPassport || overlayStyle.isNationalId || overlayStyle.isMrzBarcode) {
                        double percentage = overlayStyle.confidence / 100.0;
                        if (overlayStyle.isBlurred) {
                            float interpolatedLeft = (float) (faceRegion.left + (faceRegion.width() * (1 - percentage)));
                            canvas.drawLine(interpolatedLeft, faceRegion.top, interpolatedLeft, faceRegion.bottom, lineStrokePaint);
                        } else {
                            RectF sl = new RectF(faceRegion.left, (float) (faceRegion.top + (faceRegion.height() * percentage))
                                    , faceRegion.right, faceRegion.bottom);
                            canvas.drawLine(sl.left, sl.top, sl.right, sl.top, lineStrokePaint);
                        }
                    }
                }
            }
        }

        // Each tracked box is mapped from frame pixels to the screen with this frame's matrix.
        for (final TrackedObject recognition : trackedBoxes) {
            final RectF trackedPos = new RectF(recognition.bounds);

            getScreenMatrix().mapRect(trackedPos);
            // Corner radius is one eighth of the shorter side; a 200x120 box gets 15 px corners.
            final float cornerSize = Math.min(trackedPos.width(), trackedPos.height()) / 8.0f;

            // width picks the color: below 0.6 red, from 0.6 up to but not including 0.8 yellow,
            // 0.8 and above blue.
            if (recognition.width < 0.6) {
                boxPaint.setColor(Color.RED);
            } else if (recognition.width >= 0.6 && recognition.width < 0.8) {
                boxPaint.setColor(Color.YELLOW);
            } else {
                boxPaint.setColor(Color.BLUE);
            }
            // Boxes and their scan lines are hidden whenever the style reports glare.
            if (overlayStyle == null || (overlayStyle != null && !overlayStyle.hasGlare)) {
                canvas.drawRoundRect(trackedPos, cornerSize, cornerSize, boxPaint);

                if (overlayStyle != null && (overlayStyle.isPassport || overlayStyle.isNationalId || overlayStyle.isMrzBarcode)) {
                    double percentage = overlayStyle.confidence / 100.0;
                    if (overlayStyle.isBlurred) {
                        float interpolatedLeft = (float) (trackedPos.left + (trackedPos.width() * (1 - percentage)));
                        canvas.drawLine(interpolatedLeft, trackedPos.top, interpolatedLeft, trackedPos.bottom, boxPaint);
                    } else {
                        RectF sl = new RectF(trackedPos.left, (float) (trackedPos.top + (trackedPos.height() * percentage)),
                                trackedPos.right, trackedPos.bottom);
                        canvas.drawLine(sl.left, sl.top, sl.right, sl.top, boxPaint);
                    }
                }
            }

            // Resets the color so the debug labels are always blue regardless of the box color
            // above.
            boxPaint.setColor(Color.BLUE);
            // Debug labels stack below the box top, one textSize apart per line.
            if (ImageProcessingSDK.isEnableDebug()) {
                // Confidence is scaled to a percentage with two decimals, so 0.873 prints as 87.30
                // before the percent sign is added.
                final String labelString =
                        !TextUtils.isEmpty(recognition.label)
                                ? String.format("%s %.2f", recognition.label, (100 * recognition.confidence))
                                : String.format("%.2f", (100 * recognition.confidence));
                labelRenderer.drawLabel(canvas, trackedPos.left + cornerSize, trackedPos.top, labelString + "%", boxPaint);
                String focusString = "Focus: " + recognition.focus;
                String glare = "Glare: " + recognition.glare;
                labelRenderer.drawLabel(canvas, trackedPos.left + cornerSize, trackedPos.top + textSize, focusString, boxPaint);
                labelRenderer.drawLabel(canvas, trackedPos.left + cornerSize, trackedPos.top + textSize * 2, glare, boxPaint);
                String widthString = String.format("Width: %.2f", recognition.width);
                labelRenderer.drawLabel(canvas, trackedPos.left + cornerSize, trackedPos.top + textSize * 3, widthString, boxPaint);
            }
        }
    }

    // Rotates a normalized region by 90 degrees.
    private RectF rotateRect(final RectF region) {
        // For (0.1, 0.2, 0.5, 0.6): left becomes 0.2, top 1 - 0.5 = 0.5, right 0.6, bottom 0.9;
        // width and height swap and the region stays inside the unit square.
        return new RectF(region.top, 1 - (region.left + region.width())
                , region.top + region.height(), (1 - (region.left + region.width())) + region.width());
    }

    /**
     * Rebuilds results and trackedBoxes from one batch; the screen matrix copied here is the one
     * from the latest draw call.
     */
    private void processDetections(@NonNull final List<Recognition> results) {
        final List<Pair<Float, Recognition>> rectsToTrack = new LinkedList<>();
        this.results.clear();

        final Matrix rgbFrameToScreen = new Matrix(getScreenMatrix());

        for (final Recognition result : results) {
            // Detections without a location are left out of both lists.
            if (result.getLocation() == null) {
                continue;
            }

            final RectF detectionFrameRect = new RectF(result.getLocation());

            final RectF detectionScreenRect = new RectF();
            rgbFrameToScreen.mapRect(detectionScreenRect, detectionFrameRect);

            logger.verbose(
                    "Result! Frame: " + result.getLocation() + " mapped to screen:" + detectionScreenRect);

            // Added before the size check so boxes too small to track still appear in results.
            this.results.add(new Pair<>(result.getConfidence(), detectionScreenRect));

            // Sizes are in frame pixels; a 20x12 box fails the 16 px minimum and is not tracked.
            if (detectionFrameRect.width() < MINIMUM_BOX_SIZE || detectionFrameRect.height() < MINIMUM_BOX_SIZE) {
                logger.warn("Degenerate rectangle! " + detectionFrameRect);
                continue;
            }

            rectsToTrack.add(new Pair<>(result.getConfidence(), result));
        }

        // Cleared even when nothing qualifies, so boxes from the previous batch disappear.
        trackedBoxes.clear();
        if (rectsToTrack.isEmpty()) {
            logger.verbose("Nothing to track, aborting.");
            return;
        }

        for (final Pair<Float, Recognition> potential : rectsToTrack) {
            final TrackedObject obj = new TrackedObject();
            obj.confidence = potential.first;
            obj.bounds = new RectF(potential.second.getLocation());
            obj.label = potential.second.getTitle();
            obj.color = BOX_COLORS[0];
            // Recognition values are copied as they stand: getScale into focus, getCropScale into
            // width, getMaxY into glare.
            obj.focus = potential.second.getScale();
            obj.width = potential.second.getCropScale();
            obj.glare = potential.second.getMaxY();

            trackedBoxes.add(obj);

            // Stops after fifteen boxes, the palette length; later detections in the batch are
            // dropped.
            if (trackedBoxes.size() >= BOX_COLORS.length) {
                break;
            }
        }
    }

    /**
     * One box kept for drawing, in frame pixels, with the values draw uses for color choice and
     * debug labels.
     */
    private static class TrackedObject {
        RectF bounds;

        float confidence;

        String label;

        float focus;

        float width;

        float glare;

        int color;
    }

    /**
     * Boxes narrower or shorter than this many frame pixels are not tracked.
     */
    private static final float MINIMUM_BOX_SIZE = 16.0f;
}
