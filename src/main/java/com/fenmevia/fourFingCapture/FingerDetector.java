package com.fenmevia.fourFingCapture;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One hand's fingers: a HandSegment per processed finger (index, middle, ring, pinky in that
 * order), their names and focus thresholds, and the keep flags that decide which fingers are
 * returned. detect segments the fingers of a camera frame with OpenCV.
 *
 * Frames are in the camera's landscape orientation, a quarter turn from the screen: the fingers,
 * lying across the screen, stand as vertical strips side by side along the frame's x axis, index
 * first. Fingertips point to the top rows for a left hand and to the bottom rows for a right hand.
 */
public class FingerDetector {

    public enum HandSide {
        Left, Right
    }

    private static final String[] NAMES = {"index_fr", "middle_fr", "ring_fr", "pinky_fr"};

    public List<HandSegment> segments = new ArrayList<>();
    public List<String> fingerNames = new ArrayList<>();
    /**
     * Process flag per finger, index to pinky (4 entries).
     */
    public List<Boolean> enabledFingers = new ArrayList<>();
    /**
     * Keep flag per finger, index to pinky (4 entries).
     */
    public List<Boolean> keepFlags = new ArrayList<>();
    /**
     * Per segment: the upper thresholds apply first, the minimum thresholds after that.
     */
    public List<Integer> initialFocusThresholds = new ArrayList<>();
    public List<Integer> finalFocusThresholds = new ArrayList<>();
    /**
     * Per segment: first and last frame column of the finger strip found by detect.
     */
    public List<Integer> prevEdges = new ArrayList<>();
    public List<Integer> postEdges = new ArrayList<>();
    public Size frameSize;
    /**
     * Binary hand mask (0/255) at the size of the last detected frame.
     */
    public Mat mask = new Mat();
    /**
     * Bounding box of the hand mask, in frame pixels.
     */
    public Rect boundingRect = new Rect();

    private final int[] minThresholds;
    private final int[] thresholds;
    private HandSide handSide = HandSide.Left;

    /**
     * An empty detector for a frame of the given size: no segments until fingers are set.
     */
    public FingerDetector(Size frameSize) {
        this.frameSize = frameSize;
        this.minThresholds = new int[4];
        this.thresholds = new int[4];
    }

    public FingerDetector(int indexMinThreshold, int middleMinThreshold, int ringMinThreshold, int babyMinThreshold,
                          int indexThreshold, int middleThreshold, int ringThreshold, int babyThreshold, HandSide handSide) {
        this.frameSize = new Size(0, 0);
        this.minThresholds = new int[]{indexMinThreshold, middleMinThreshold, ringMinThreshold, babyMinThreshold};
        this.thresholds = new int[]{indexThreshold, middleThreshold, ringThreshold, babyThreshold};
        this.handSide = handSide;
        setFingersToProcess(true, true, true, true);
        setKeepFlags(true, true, true, true);
    }

    /**
     * Rebuilds the segments, names and thresholds for the fingers to process.
     */
    public void setFingersToProcess(boolean index, boolean middle, boolean ring, boolean baby) {
        release();
        segments.clear();
        fingerNames.clear();
        initialFocusThresholds.clear();
        finalFocusThresholds.clear();
        enabledFingers.clear();
        boolean[] flags = {index, middle, ring, baby};
        for (int i = 0; i < 4; i++) {
            enabledFingers.add(flags[i]);
            if (flags[i]) {
                segments.add(new HandSegment());
                fingerNames.add(NAMES[i]);
                initialFocusThresholds.add(thresholds[i]);
                finalFocusThresholds.add(minThresholds[i]);
            }
        }
    }

    public void setKeepFlags(boolean index, boolean middle, boolean ring, boolean baby) {
        keepFlags.clear();
        Collections.addAll(keepFlags, index, middle, ring, baby);
    }

    public boolean isLeftHand() {
        return handSide == HandSide.Left;
    }

    /**
     * Segments the fingers inside area (percentages of the frame: x, y, width, height) and returns
     * the mean finger length as a share of the area's height, 0..1; 0 when fewer finger strips
     * than segments are found. The hand is what Otsu's threshold finds brighter than the
     * background (the torch lights the near hand); the fingers are the widest runs of columns
     * whose hand pixels cover more than a tenth of the area's height.
     */
    public float detect(Mat frame, Rect area) {
        reset();
        frameSize = frame.size();
        int cols = frame.cols(), rows = frame.rows();
        int x = Math.max(0, cols * area.x / 100), y = Math.max(0, rows * area.y / 100);
        Rect roi = new Rect(x, y, Math.min(cols - x, cols * area.width / 100), Math.min(rows - y, rows * area.height / 100));
        mask.release();
        mask = Mat.zeros(rows, cols, CvType.CV_8UC1);
        if (roi.width <= 0 || roi.height <= 0 || segments.isEmpty()) {
            return 0;
        }

        Mat gray = new Mat();
        if (frame.channels() == 4) Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGRA2GRAY);
        else if (frame.channels() == 3) Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
        else frame.copyTo(gray);
        Mat bin = new Mat();
        Imgproc.threshold(gray.submat(roi), bin, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.morphologyEx(bin, bin, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5)));
        bin.copyTo(mask.submat(roi));
        gray.release();

        MatOfPoint hand = new MatOfPoint();
        Core.findNonZero(mask, hand);
        boundingRect = hand.empty() ? new Rect() : Imgproc.boundingRect(hand);
        hand.release();

        // Hand pixels per column of the area, then the strips of columns that hold a finger.
        Mat counts = new Mat();
        Core.reduce(bin, counts, 0, Core.REDUCE_SUM, CvType.CV_32S);
        int[] sums = new int[roi.width];
        counts.get(0, 0, sums);
        counts.release();
        List<int[]> strips = new ArrayList<>();
        int start = -1;
        for (int c = 0; c <= roi.width; c++) {
            boolean finger = c < roi.width && sums[c] / 255 > roi.height / 10;
            if (finger && start < 0) start = c;
            if (!finger && start >= 0) {
                strips.add(new int[]{start, c});
                start = -1;
            }
        }
        if (strips.size() < segments.size()) {
            bin.release();
            return 0;
        }
        strips.sort((a, b) -> (b[1] - b[0]) - (a[1] - a[0]));
        strips = new ArrayList<>(strips.subList(0, segments.size()));
        strips.sort((a, b) -> a[0] - b[0]);

        float length = 0;
        byte[] row = new byte[roi.width];
        for (int i = 0; i < segments.size(); i++) {
            HandSegment segment = segments.get(i);
            int from = strips.get(i)[0], to = strips.get(i)[1];
            int fingerRows = 0, tipRow = -1, tipLeft = 0, tipRight = 0;
            for (int r = 0; r < roi.height; r++) {
                bin.get(r, 0, row);
                int first = -1, last = -1;
                for (int c = from; c < to; c++) {
                    if (row[c] != 0) {
                        if (first < 0) first = c;
                        last = c;
                    }
                }
                if (first < 0) continue;
                fingerRows++;
                segment.addPoint(HandSide.Left, new Point(roi.x + first, roi.y + r));
                segment.addPoint(HandSide.Right, new Point(roi.x + last, roi.y + r));
                if (tipRow < 0 || !isLeftHand()) {
                    tipRow = r;
                    tipLeft = first;
                    tipRight = last;
                }
            }
            segment.addTipPoint(new Point(roi.x + tipLeft, roi.y + tipRow));
            segment.addTipPoint(new Point(roi.x + tipRight, roi.y + tipRow));
            length += (float) fingerRows / roi.height;

            Rect strip = new Rect(from, 0, to - from, roi.height);
            segment.mask = bin.submat(strip).clone();
            segment.maskCopy = segment.mask.clone();
            segment.quality = 100f * Core.countNonZero(segment.mask) / (float) strip.area();
            Mat colour = frame.submat(new Rect(roi.x + from, roi.y, to - from, roi.height));
            if (colour.channels() == 4) Imgproc.cvtColor(colour, segment.fingerImage, Imgproc.COLOR_BGRA2BGR);
            else colour.copyTo(segment.fingerImage);
            prevEdges.add(roi.x + from);
            postEdges.add(roi.x + to - 1);
        }
        bin.release();
        return length / segments.size();
    }

    /**
     * Clears what detect found, keeping the segments.
     */
    public void reset() {
        for (HandSegment segment : segments) {
            segment.reset();
        }
        prevEdges.clear();
        postEdges.clear();
        if (!mask.empty()) mask.setTo(new Scalar(0));
    }

    /**
     * Frees the masks and images; the detector can still detect again.
     */
    public void release() {
        reset();
        mask.release();
    }
}
