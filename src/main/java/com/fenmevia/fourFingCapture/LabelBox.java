package com.fenmevia.fourFingCapture;

import android.graphics.RectF;

import java.util.Comparator;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * One detected finger box: its caption, the model confidence, the focus score of its crop, the box
 * in 0..1 of the upright model input, the crop itself and, where known, its pixel rect in the
 * frame. The comparators order boxes down the screen, which is index to pinky, so that sorted box
 * i lines up with detector segment i.
 */
public class LabelBox {
    public String label;
    public float confidence;
    public double focus;
    public RectF box;
    public Mat mat;
    public Rect rect;

    public LabelBox(String label, Float confidence, double focus, RectF box, Mat mat, Rect rect) {
        this.label = label;
        this.confidence = confidence;
        this.focus = focus;
        this.box = box;
        this.mat = mat;
        this.rect = rect;
    }

    /**
     * Top of the screen first.
     */
    public static class LabelComparator implements Comparator<LabelBox> {
        @Override
        public int compare(LabelBox a, LabelBox b) {
            return Float.compare(a.box.top, b.box.top);
        }
    }

    /**
     * Top of the screen first; boxes at the same height, sharpest first.
     */
    public static class FocusComparator implements Comparator<LabelBox> {
        @Override
        public int compare(LabelBox a, LabelBox b) {
            int byPosition = Float.compare(a.box.top, b.box.top);
            return byPosition != 0 ? byPosition : Double.compare(b.focus, a.focus);
        }
    }
}
