/*
 * Defines how an object detector is called on an OpenCV image with a score threshold, and holds
 * one detection's label, text, confidence and box along with a readable string form of them.
 */
package com.belralor.com;

import android.graphics.RectF;

import java.util.List;

import org.opencv.core.Mat;

public
interface Detector {
    /**
     * The list is raw, so its element type is not declared and callers cast what they read from
     * it.
     */
    List detect(Mat image, float threshold);
    class Detection {

        private final String label;

        private final String text;

        private final Float confidence;

        private  RectF box;

        public Detection(final String label, final String text, final Float confidence, final RectF box) {

            this.label = label;
            this.text = text;
            this.confidence = confidence;
            this.box = box;
        }

        public Float getConfidence() {

            return confidence;
        }

        public RectF getBox() {

            // Hands out a copy, so a caller that edits the returned rectangle leaves the stored
            // box unchanged.
            return new RectF(box);
        }

        @Override
        public String toString() {

            String resultString = "";
            if (label != null) {

                resultString += "[" + label + "] ";
            }

            if (text != null) {

                resultString += text + " ";
            }

            if (confidence != null) {

                // Confidence is multiplied by 100 and shown with one decimal, so 0.873 prints as
                // "(87.3%)".
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (box != null) {

                resultString += box + " ";
            }

            // Each part ends with a space; trim drops the last one, and a detection with every
            // field null gives an empty string.
            return resultString.trim();
        }
    }
}
