/*
 * Pulls frames from a ProcessingState in a loop and uses a TensorFlow Lite style object detector
 * to find a document rectangle inside a padded crop around the search rectangle. Each detection
 * must sit close to that rectangle to count, and must then pass a per-quadrant sharpness and glare
 * check. Counters kept across frames decide when the sharpest frame seen so far is cropped and
 * handed to the QuadCallback, in one of several capture modes. The latest overlay rectangle,
 * scaled to outputWidth by outputHeight, is published under the object lock for getLastRects on
 * other threads. outputWidth and outputHeight stay 0 until a caller sets them.
 */
package com.fenmevia.imageprocessing;

import android.graphics.Bitmap;
import android.util.Log;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.XsltFormat;
import com.fenmevia.appit.Idm;
import com.belralor.com.DetectorFactory;
import com.belralor.com.AnalysisResult;
import com.belralor.com.ProcessingState;
import com.belralor.com.ImageDetector;
import com.belralor.com.ImageUtils2;
import com.belralor.com.StringHelper;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Runs document detection on frames pulled from the ProcessingState and reports results through
 * QuadCallback. Its decisions depend on counters kept across frames, so it holds state between
 * loop passes.
 */
public class DocumentDetectionThread extends Thread {

    /**
     * When true, run transposes the detected and search rectangles before scaling and stability
     * checks. The barcode and portrait branches also rotate their bitmap 90 degrees before
     * scanning.
     */
    public boolean rotated = false;

    /**
     * Static, so it is shared by every instance. Only the portrait branch writes it: true when the
     * final frame is emitted, false while portrait frames are still being counted.
     */
    public static boolean captureDone = false;
    /**
     * Target coordinate space for the overlay rectangles. run maps frame pixels to percent and
     * then to these values, so at 0 every stored rectangle collapses to the origin.
     */
    public int outputWidth, outputHeight;
    /**
     * Clone of the sharpest found frame since the last reset. It is replaced only by a strictly
     * higher focusScore and set to null after more than two consecutive unstable detections.
     */
    public Mat bestFrame;

    /**
     * Held in unrotated frame pixels, because it comes from realDoc, which is cloned before any
     * transpose.
     */
    public Rect bestRect;
    public int bestFocus;

    /**
     * Guide rectangle in frame pixels. While it is null, run does no detection on fetched frames.
     */
    private Rect searchRect;
    /**
     * focusThreshold comes from the constructor's minFocus and is used per quadrant and for the
     * overall check in isQuadValid. minFocus comes from minFocus2 and gates the whole-frame
     * focusScore in run. glareThreshold is the exclusive upper bound for each quadrant's glare
     * score.
     */
    private int focusThreshold, minFocus, glareThreshold;

    /**
     * Stays null if DetectorFactory.create throws IOException.
     */
    private ImageDetector docDetector;

    /**
     * Clearing it ends run once the current pass completes. run clears it itself after a barcode
     * is read and in the default capture branch.
     */
    public AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Replaced as a whole on each processed frame. It holds either nothing or one Rect in output
     * coordinates.
     */
    private Vector lastRects = null;

    private QuadCallback listener;
    private ProcessingState frameSource;

    /**
     * Counts frames whose quad was valid but which did not pass the gate. It is not reset when a
     * quad fails, only after repeated misses. Above 3, it lets the gate open even when whole-frame
     * focus is below minFocus.
     */
    private int focusHits = 0;
    /**
     * Counts consecutive found frames with a valid quad. The gate needs more than 2, so it can
     * open no earlier than the third in a row.
     */
    private int consecutiveFocus = 0;

    /**
     * Counts consecutive unstable detections. Only frames where a rectangle was detected change
     * it; frames with no detection leave it as is.
     */
    private int missCount = 0;

    /**
     * Every callback runs on the detection thread, from run or from isQuadValid.
     */
    public interface QuadCallback {

        /**
         * The Mat is a region of bestFrame, which can be older than the current frame. run calls
         * release on the AnalysisResult at the end of the same pass.
         */
        public void onFrame(Mat rgba, AnalysisResult frame);
        /**
         * Follows setting finished, after a barcode or portrait frame limit is reached. run always
         * passes true for x.
         */
        public void onFrameFinal(Mat rgba, AnalysisResult frame,boolean x);

        /**
         * Receives false on every frame without a stable detection. It receives true only from the
         * capture branches.
         */
        public void onDocumentState(boolean hasDoc);

        /**
         * A true flag means failure: glare when fewer than 4 quadrants pass, focus when fewer than
         * 3 pass.
         */
        public void onQualityResult(boolean glare, boolean focus);

        /**
         * Each flag is true when its quadrant failed focus or glare.
         */
        public void onGlareResult(boolean topLeft, boolean topRight, boolean botLeft , boolean botRight);

        public void onSharpnessCorners(int topLeft, int topRight, int botLeft, int botRight);

        /**
         * Receives glare scores truncated to int.
         */
        public void onGlareCorners(int topLeft, int topRight, int botLeft, int botRight);

    }

    /**
     * The constructor's roi becomes searchRect, minFocus becomes focusThreshold and minFocus2
     * becomes minFocus. The 300 passed to the detector factory matches the side of the square
     * image that findDocumentRect feeds the detector.
     */
    public DocumentDetectionThread(ProcessingState frameSource, QuadCallback listener,
                                   Rect roi, int minFocus, int minFocus2, int maxGlare, boolean barcodeMode,
                                   XsltFormat barcodeFormat, int barcodeFrameLimit,
                                   boolean alternateMode, boolean cropToQuad, int portraitFrameLimit,
                                   boolean portraitMode, boolean fullFrameMode) {
        this.frameSource = frameSource;
        this.listener = listener;
        this.searchRect = roi;
        this.focusThreshold = minFocus;
        this.minFocus = minFocus2;
        this.glareThreshold = maxGlare;
        this.barcodeMode = barcodeMode;
        this.barcodeFormat = barcodeFormat;
        this.barcodeFrameLimit = barcodeFrameLimit;
        this.alternateMode = alternateMode;
        this.cropToQuad = cropToQuad;
        this.portraitFrameLimit = portraitFrameLimit;
        this.portraitMode = portraitMode;
        this.fullFrameMode = fullFrameMode;
        // IOException is only printed, so construction still completes.
        try {
            docDetector = DetectorFactory.create(Idm.getContext().getAssets(),
                    "mobile-sdk-docdetect-detection-et-al-ssd_2024-12-16_V8.tflite", "file:///android_asset/export_dict_doc.txt",
                    300, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns new Rect copies built under the lock, so callers may modify them freely. The result
     * is empty before the first processed frame.
     */
    public synchronized Vector getLastRects() {
        Vector result = new Vector();
        if (lastRects != null) {
            for (int i = 0; i < lastRects.size(); i++) {
                Rect r = (Rect)lastRects.get(i);
                result.add(new Rect(r.x, r.y, r.width, r.height));
            }
        }
        return result;
    }

    /**
     * Grows each side by 10 percent of the size and clamps to 0..cols and 0..rows. Example:
     * 100,50,200,100 in a 640x480 frame gives tl (80,40) and br (320,160), so the result is
     * 80,40,240,120.
     */
    public Rect expandRect(Rect rect,int cols, int rows) {
        double expandSize  = 0.1;

        double topLeftX = rect.tl().x - (rect.width * expandSize);
        if (topLeftX < 0) {
            topLeftX = 0;
        }

        double topLeftY = rect.tl().y - (rect.height * expandSize);
        if (topLeftY < 0) {
            topLeftY = 0;
        }

        double bottomRightX = rect.br().x + (rect.width * expandSize);
        if (bottomRightX > cols)
            bottomRightX = cols;

        double bottomRightY = rect.br().y + (rect.height * expandSize);
        if (bottomRightY > rows)
            bottomRightY = rows;

        return new Rect(new Point(topLeftX, topLeftY), new Point(bottomRightX, bottomRightY));

    }

    /**
     * Once set, run stops fetching frames and yields until running is cleared. This class never
     * clears it.
     */
    public AtomicBoolean finished = new AtomicBoolean(false);



    @Override
    public void run() {

        boolean frameReady = false;
        while (running.get()) {

            if (finished.get()) {
                Thread.yield();
                continue;
            }


            // A null frame means nothing is ready; the else branch yields and polls again.
            AnalysisResult frameRgba = this.frameSource.nextFrame();
            frameReady = (frameRgba != null);

            if (frameReady && searchRect != null) {

                // region is the reference that isStable compares against. It is replaced by
                // transposed coordinates when rotated.
                Rect region = searchRect.clone();


                boolean found = false;

                Rect realDoc = null;

                Vector lastLines = new Vector();

                Mat frameCopy = frameRgba.mat.clone();
                // Result is in full-frame pixels: the largest detection scoring at least 0.80, or
                // null.
                Rect roi = findDocumentRect(frameCopy,region);
                frameCopy.release();



                if (roi != null) {
                    // realDoc keeps the unrotated rectangle used to crop frameRgba.mat, while roi
                    // may be transposed for the overlay.
                    realDoc = roi.clone();

                    int w = frameRgba.mat.width(), h = frameRgba.mat.height();

                    // Transposes (x,y) to (y,x), and the Rect(Point,Point) constructor normalises
                    // the corners. Example: roi 10,20,100,50 gives p0 (70,10) and p1 (20,110),
                    // which becomes 20,10,50,100. The frame size and search rect are swapped the
                    // same way so that later steps compare like with like.
                    if (rotated) {
                        Point p0 = new Point(roi.tl().y + roi.height, roi.tl().x);
                        Point p1 = new Point(roi.tl().y, roi.tl().x + roi.width);
                        roi = new Rect(p0, p1);
                        w = frameRgba.mat.height();
                        h = frameRgba.mat.width();

                        p0 = new Point(this.searchRect.tl().y + this.searchRect.height, this.searchRect.tl().x);
                        p1 = new Point(this.searchRect.tl().y, this.searchRect.tl().x + this.searchRect.width);
                        region = new Rect(p0, p1);
                    }

                    // Percent of frame, then scaled to output size. Example: tl.x 160 in a
                    // 640-wide frame is 25 percent, and with outputWidth 1080 that gives 270.
                    float x0 = (float)(roi.tl().x * 100d / w), x1 = (float)(roi.br().x * 100d / w),
                            y0 = (float)(roi.tl().y * 100d / h), y1 = (float)(roi.br().y * 100d / h);

                    Point p0 = new Point(x0 * this.outputWidth / 100f, y0 * this.outputHeight / 100f),
                            p1 = new Point(x1 * this.outputWidth / 100f, y1 * this.outputHeight / 100f);

                    // Added before the stability check, so the overlay also shows unstable
                    // detections.
                    lastLines.add(new Rect(p0, p1));

                    found = true;

                    if (!this.isStable(region,roi)) {
                        found = false;
                        missCount++;
                        realDoc = null;
                    }else{
                        missCount = 0;
                    }

                    // On the third consecutive unstable detection, progress is dropped, and the
                    // next found frame restarts bestFrame.
                    if(missCount > 2){
                        consecutiveFocus = 0;
                        focusHits = 0;
                        bestFrame = null;
                    }

                }

                boolean isGoodFocus = (frameRgba.focusScore > minFocus);

                Log.d("THREAD", "|> Doc: " + found + ", " + frameRgba.focusScore + " >? " + minFocus);

                if (found) {
                    // Mat(Mat, Rect) is a view that shares the frame's pixels. isQuadValid fires
                    // the quality callbacks as a side effect.
                    Mat cropped = new Mat(frameRgba.mat, realDoc);
                    boolean quadValid = isQuadValid(cropped,
                            frameRgba.focusScore, frameRgba.glarePercent, frameRgba.lightScore);

                    Log.d("THREAD", "quad focus: " + quadValid);
                    Log.d("THREAD res", "Have doc: " + found + " isQuad: " + quadValid + " focus: " + isGoodFocus);

                    if (quadValid)
                        consecutiveFocus++;
                    else consecutiveFocus = 0;

                    // The gate opens on the third consecutive valid quad if whole-frame focus
                    // exceeds minFocus, or else once focusHits exceeds 3. Example with low focus
                    // and fresh counters: frames 1 to 4 raise focusHits to 4, so the fifth
                    // consecutive valid frame passes.
                    boolean focusClean = false;
                    if (consecutiveFocus > 2) {
                        if (isGoodFocus || focusHits > 3) {
                            focusClean = true;
                            Log.d("THREAD", "minFocusCounter: " + focusHits);
                        }
                    }

                    if (!focusClean && quadValid) {
                        focusHits++;
                    }

                    // Ties keep the earlier frame.
                    if (this.bestFrame == null) {
                        this.bestFrame = frameRgba.mat.clone();
                        this.bestRect = realDoc;
                        this.bestFocus = frameRgba.focusScore;
                    } else if (frameRgba.focusScore > this.bestFocus) {
                        this.bestFrame = frameRgba.mat.clone();
                        this.bestRect = realDoc;
                        this.bestFocus = frameRgba.focusScore;
                    }

                    // Modes are tried in order: barcode, alternate, portrait, cropToQuad,
                    // fullFrame, then default. Only the first true one runs on a gated frame.
                    if (focusClean) {
                        if (this.barcodeMode) {
                            // When this static flag is false, barcode mode emits nothing for this
                            // frame and does not count it.
                            if(SkipImageProcessingFotoapparat.allowBarcodeScan) {
                                this.barcodeFrameCount++;
                                // padRect adds 5 percent per side, clamped to bestFrame.
                                Rect roiPadded = this.padRect(this.bestRect, this.bestFrame.width(), this.bestFrame.height());
                                cropped = new Mat(this.bestFrame, roiPadded);

                                // Scans only while the shared static barcode data is blank.
                                if (StringHelper.isBlank(GenerateXsltTask.barcodeExtractData)) {
                                    Bitmap bmp = ImageUtils2.matToBitmapArgb(cropped);

                                    if(rotated){
                                        bmp = ImageUtils2.rotateBitmap(bmp,90);
                                    }
                                    com.CalveRia.GenerateXsltTask.scanAndStoreBarcodeData(bmp,this.barcodeFormat);
                                    if (bmp != null && !bmp.isRecycled()) {
                                        bmp.recycle();
                                    }
                                }


                                if (!StringHelper.isBlank(com.CalveRia.GenerateXsltTask.barcodeExtractData)) {
                                    running.set(false);
                                    this.listener.onDocumentState(found);
                                    this.listener.onFrame(cropped, frameRgba);
                                } else {
                                    // Exact equality works because the count starts at 0 and rises
                                    // by one per gated frame. With limit 5, the fifth gated frame
                                    // without data finishes the session.
                                    if (this.barcodeFrameCount == this.barcodeFrameLimit) {
                                        finished.set(true);

                                        this.barcodeMode = false;
                                        lastLines.clear();
                                        this.listener.onFrameFinal(cropped, frameRgba,true);
                                    }
                                }
                            }
                        } else if (this.alternateMode) {

                            // Emits on every gated frame and never stops the loop.
                            Rect roiPadded = this.padRect(this.bestRect, this.bestFrame.width(), this.bestFrame.height());
                            cropped = new Mat(this.bestFrame, roiPadded);
                            this.listener.onDocumentState(found);
                            this.listener.onFrame(cropped, frameRgba);

                        } else if (this.portraitMode) {
                            // Starts at -1. With limit 5, the count reaches 6 on the seventh gated
                            // frame, which is when the final frame is emitted, unless
                            // mrzRetryPending forces it earlier.
                            this.portraitFrameCount++;

                            Rect roiPadded = this.padRect(this.bestRect, this.bestFrame.width(), this.bestFrame.height());
                            cropped = new Mat(this.bestFrame, roiPadded);

                            if (this.portraitFrameCount > this.portraitFrameLimit || SkipImageProcessingPortraitActivity.mrzRetryPending) {

                                Bitmap bmp = ImageUtils2.matToBitmapArgb(cropped);

                                if(rotated){
                                    bmp = ImageUtils2.rotateBitmap(bmp,90);
                                }
                                // Runs the barcode scan on the portrait crop as well, using
                                // barcodeFormat.
                                com.CalveRia.GenerateXsltTask.scanAndStoreBarcodeData(bmp,this.barcodeFormat);
                                if (bmp != null && !bmp.isRecycled()) {
                                    bmp.recycle();
                                }

                                finished.set(true);

                                this.portraitMode = false;
                                this.captureDone = true;
                                lastLines.clear();
                                this.listener.onFrameFinal(cropped, frameRgba,true);

                            } else {
                                this.captureDone = false;
                                this.listener.onDocumentState(found);
                                this.listener.onFrame(cropped, frameRgba);
                            }
                        } else if (this.cropToQuad) {
                            // cropToQuad and fullFrameMode both emit the unpadded bestRect and
                            // keep running.
                            cropped = new Mat(this.bestFrame, this.bestRect);
                            this.listener.onDocumentState(found);
                            this.listener.onFrame(cropped, frameRgba);
                        } else if (this.fullFrameMode) {

                            cropped = new Mat(this.bestFrame, this.bestRect);
                            this.listener.onDocumentState(found);
                            this.listener.onFrame(cropped, frameRgba);
                        } else {

                            // Default mode emits one padded crop and then stops the loop.
                            Rect roiPadded = this.padRect(this.bestRect, this.bestFrame.width(), this.bestFrame.height());
                            cropped = new Mat(this.bestFrame, roiPadded);
                            running.set(false);

                            this.listener.onDocumentState(found);
                            this.listener.onFrame(cropped, frameRgba);
                        }
                    }
                } else {
                    // Sent both when nothing was detected and when the detection was unstable.
                    this.listener.onDocumentState(false);
                    this.listener.onGlareResult(false, false, false, false);
                    this.listener.onQualityResult(false,false);
                }

                // Same lock as getLastRects, so a reader sees either the old vector or the new
                // one.
                synchronized (this) {
                    this.lastRects = lastLines;
                }

                frameRgba.release();
            } else {
                Thread.yield();
            }
        }
    }

    /**
     * Called from run, so the listener callbacks it fires arrive on the detection thread. The
     * frame's light score serves as the glare intensity threshold for each quadrant.
     */
    public boolean isQuadValid(Mat raw, int focusScore, double glarePercent, int lightScore) {

        // Halves use integer division, so an odd size leaves out the last column or row. Example:
        // 201x101 gives 100x50 quadrants, and column 200 is unused.
        Mat topLeft = new Mat(raw, new Rect(0, 0, raw.cols() / 2, raw.height() / 2));
        Mat topRight = new Mat(raw, new Rect(raw.cols() / 2, 0, raw.cols() / 2, raw.height() / 2));
        Mat bottomRight = new Mat(raw, new Rect(raw.cols() / 2, raw.height() / 2, raw.cols() / 2, raw.height() / 2));
        Mat bottomLeft = new Mat(raw, new Rect(0,  raw.height() / 2, raw.cols() / 2, raw.height() / 2));


        // Each quadrant is scored with a 0.25 factor.
        int scoreTopLeft = ImageUtils2.sharpnessScoreScaled(topLeft, 0.25f);
        int scoreTopRight = ImageUtils2.sharpnessScoreScaled(topRight, 0.25f);
        int scoreBottomRight = ImageUtils2.sharpnessScoreScaled(bottomRight, 0.25f);
        int scoreBottomLeft = ImageUtils2.sharpnessScoreScaled(bottomLeft, 0.25f);

        double glareStatusTopLeft = ImageUtils2.glareScore(topLeft, 0.25f, lightScore, focusScore);
        double glareStatusBotLeft = ImageUtils2.glareScore(bottomLeft, 0.25f, lightScore, focusScore);
        double glareStatusTopRight = ImageUtils2.glareScore(topRight, 0.25f, lightScore, focusScore);
        double glareStatusBotRight = ImageUtils2.glareScore(bottomRight, 0.25f, lightScore, focusScore);

        // This local shadows the field and holds the same value.
        int focusThreshold = this.focusThreshold;

        int goodFocus = 0;
        int goodGlare = 0;

        // each flag is set when a focus or glare check of its group fails
        boolean tlWarn = scoreTopLeft > focusThreshold ? false : true;
        // Focus passes only when strictly above the threshold. Example: with threshold 50 and
        // scores 80, 60, 40 and 90, goodFocus is 3, so focus is judged good.
        goodFocus = scoreTopLeft > focusThreshold ? goodFocus + 1 : goodFocus;

        boolean trWarn = scoreTopRight > focusThreshold ? false :true;
        goodFocus = scoreTopRight > focusThreshold ? goodFocus + 1 : goodFocus;

        boolean brWarn = scoreBottomRight > focusThreshold ? false : true;
        goodFocus = scoreBottomRight > focusThreshold ? goodFocus + 1 : goodFocus;

        boolean blWarn = scoreBottomLeft > focusThreshold ? false : true;
        goodFocus = scoreBottomLeft > focusThreshold ? goodFocus + 1 : goodFocus;


        // Glare passes only when strictly below glareThreshold. goodGlare counts each quadrant
        // once.
        tlWarn = glareStatusTopLeft < this.glareThreshold ? tlWarn : true;
        goodGlare = glareStatusTopLeft < this.glareThreshold ? goodGlare + 1 : goodGlare;

        trWarn = glareStatusTopRight < this.glareThreshold ? trWarn : true;
        goodGlare = glareStatusBotLeft < this.glareThreshold ? goodGlare + 1 : goodGlare;

        brWarn = glareStatusBotRight < this.glareThreshold ? brWarn : true;
        goodGlare = glareStatusTopRight < this.glareThreshold ? goodGlare + 1 : goodGlare;

        blWarn = glareStatusBotLeft < this.glareThreshold ? blWarn : true;
        goodGlare = glareStatusBotRight < this.glareThreshold ? goodGlare + 1 : goodGlare;


        Log.d("SKIP_FOTO", "QUAD GLARE:::  tl: " + glareStatusTopLeft + " tr: " + glareStatusTopRight + " br: " + glareStatusBotRight + " bl: " + glareStatusBotLeft + " GLARE : " + glarePercent + "");
        Log.d("SKIP_FOTO", "QUAD FOCUS:::  tl: " + scoreTopLeft + " tr: " + scoreBottomRight + " br: " + scoreBottomLeft + " bl: " + scoreTopRight + " FOCUS : " + focusScore + "");

        // A true flag means that check failed.
        boolean focus = false;
        boolean glare = false;

        //4/4
        if (goodGlare < 4) {
            glare = true;
        }else {
            Log.d("SKIP_FOTO", "QUAD CORRECT GLARE");
            glare = false;
        }

        //3/4
        if (goodFocus < 3) {
            focus = true;
        }else {
            Log.d("SKIP_FOTO", "QUAD CORRECT FOCUS");
            focus = false;
        }

        // Callbacks fire before the quadrant views are released.
        this.listener.onGlareResult(tlWarn, brWarn, trWarn, blWarn);
        this.listener.onSharpnessCorners(scoreTopLeft, scoreBottomRight, scoreTopRight, scoreBottomLeft);
        this.listener.onGlareCorners((int)glareStatusTopLeft, (int)glareStatusTopRight, (int)glareStatusBotLeft, (int)glareStatusBotRight);
        this.listener.onQualityResult(glare,focus);

        ImageUtils2.releaseMat(topLeft);
        ImageUtils2.releaseMat(topRight);
        ImageUtils2.releaseMat(bottomRight);
        ImageUtils2.releaseMat(bottomLeft);

        // Needs at least 3 sharp quadrants, no quadrant with glare, and a frame focusScore of at
        // least focusThreshold. This last check is inclusive, unlike the strict gate in run.
        return (goodFocus >= 3) && (goodGlare >= 4) && (focusScore >= this.focusThreshold);
    }

    /**
     * Same as expandRect with 5 percent. Example: 100,50,200,100 gives tl (90,45) and br
     * (310,155).
     */
    public Rect padRect(Rect rect, int cols, int rows) {
        double expandSize  = 0.05;

        double topLeftX = rect.tl().x - (rect.width * expandSize);
        if (topLeftX < 0)
            topLeftX = 0;

        double topLeftY = rect.tl().y - (rect.height * expandSize);
        if (topLeftY < 0)
            topLeftY = 0;

        double bottomRightX = rect.br().x + (rect.width * expandSize);
        if (bottomRightX > cols)
            bottomRightX = cols;

        double bottomRightY = rect.br().y + (rect.height * expandSize);
        if (bottomRightY > rows)
            bottomRightY = rows;

        return new Rect(new Point(topLeftX, topLeftY), new Point(bottomRightX, bottomRightY));
    }

    /**
     * Each edge may lie at most 2 percent of the guide's size outside it and at most 20 percent
     * inside, so the box must nearly fill the guide. Example: with guide x 100 and width 200, the
     * left edge must be within 96..140 and the right edge within 260..304.
     */
    private boolean isStable(Rect initialRectangle, Rect lastRectangle){

        if(lastRectangle == null) return false;

        if(lastRectangle.x < initialRectangle.x - (initialRectangle.width * 0.02) || lastRectangle.x > initialRectangle.x + (initialRectangle.width * 0.20) ){
            return false;
        }
        if(lastRectangle.br().x > initialRectangle.br().x + (initialRectangle.width * 0.02) || lastRectangle.br().x < initialRectangle.br().x - (initialRectangle.width * 0.20)){
            return false;
        }
        if(lastRectangle.br().y > initialRectangle.br().y + (initialRectangle.height * 0.02) || lastRectangle.br().y  < initialRectangle.br().y - (initialRectangle.height * 0.20)){
            return false;
        }
        if(lastRectangle.y < initialRectangle.y - (initialRectangle.height * 0.02)  || lastRectangle.y > initialRectangle.y + (initialRectangle.height * 0.20)  ){
            return false;
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // document detection code
    // ------------------------------------------------------------------------

    public void setRoi(Rect roi) {
        // Takes effect on the next loop pass, because run clones searchRect at the start of each
        // pass.
        this.searchRect = roi;
    }

    private XsltFormat barcodeFormat;
    public boolean
            barcodeMode = true, alternateMode = false, cropToQuad = false;
    private boolean pending = false;
    /**
     * These defaults are overwritten by the constructor.
     */
    private int barcodeFrameLimit = 5;
    private int barcodeFrameCount = 0;

    private int portraitFrameLimit = 5;
    private int portraitFrameCount = -1;
    private boolean portraitMode = false;
    private boolean fullFrameMode = false;

    public Rect findDocumentRect(Mat raw, Rect roi) {

        // Pads by 10 percent so that a document slightly outside the guide still fits the crop.
        Rect expandedRect = this.expandRect(roi,raw.width(),raw.height());

        Mat crop = new Mat(raw, expandedRect);

        Mat resizedImage = new Mat();
        // Resized to 300x300 without keeping the aspect ratio, so the scale differs per axis.
        Imgproc.resize(crop, resizedImage, new Size(300, 300));

        // Rotates clockwise, so the detector's top and bottom map back to original x, and its left
        // and right map back to the original rows measured from the bottom.
        Core.rotate(resizedImage,resizedImage,Core.ROTATE_90_CLOCKWISE);
        Bitmap bmp = ImageUtils2.matToBitmapArgb(resizedImage);

        List<ImageDetector.Recognition> result =
                docDetector.detect(bmp);

        int bestArea = 0;
        Rect newRect = null;
        for (ImageDetector.Recognition rec : result) {
            float minimumConfidence = 0.80f;
            if (rec.getLocation() == null || rec.getConfidence() < minimumConfidence) {
                continue;
            }
            // Per-axis factors back to crop pixels, used under their existing names.
            float widthScalar = crop.rows() * 1.0f / 300;
            float heightScalar = crop.cols() * 1.0f / 300;

            // Example: a 600-column by 300-row crop gives factors 2 and 1. A detection with top
            // 30, right 270, bottom 240 and left 60 maps to left x+60, right x+480, top y+30 and
            // bottom y+240.
            int left = expandedRect.x + (int)(rec.getLocation().top * heightScalar);
            int top = expandedRect.y + crop.rows()  - (int)(rec.getLocation().right * widthScalar);
            int right = expandedRect.x + (int)(rec.getLocation().bottom * heightScalar);
            int bottom = expandedRect.y + crop.rows() - (int)(rec.getLocation().left * widthScalar);

            try {
                Rect candidateRect = new Rect(left, top , right - left, bottom - top );
            int candidateArea = candidateRect.width * candidateRect.height;
            // Keeps the largest area, and ties keep the first.
            if (candidateArea > bestArea){
                newRect = candidateRect;
                bestArea = candidateArea;
            }
            }catch (CvException e) {
                e.printStackTrace();
            }

        }

        ImageUtils2.releaseMat(crop);
        ImageUtils2.releaseMat(resizedImage);
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }

        // Null when no detection reaches 0.80 confidence.
        return newRect;

    }
}
