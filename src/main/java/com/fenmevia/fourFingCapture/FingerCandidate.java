package com.fenmevia.fourFingCapture;

import android.graphics.RectF;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * A finger box found in a preview frame or photo by the detection model screen: the crop is the
 * unrotated colour crop, rect its place in the frame.
 */
public class FingerCandidate extends LabelBox {

    public FingerCandidate(String label, Float confidence, double focus, RectF box, Mat mat, Rect rect) {
        super(label, confidence, focus, box, mat, rect);
    }
}
