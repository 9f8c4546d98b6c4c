package com.fenmevia.fourFingCapture;

import android.graphics.RectF;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * A finger box found by the focus check or the full-resolution pass: the crop is the one whose
 * focus was measured; these passes keep no frame rect.
 */
public class FocusCandidate extends LabelBox {

    public FocusCandidate(String label, Float confidence, double focus, RectF box, Mat mat, Rect rect) {
        super(label, confidence, focus, box, mat, rect);
    }
}
