/*
 * ImageDetector turns a bitmap into a list of Recognition results. Each Recognition carries an id,
 * a title, a confidence, a location rectangle and two distance values, and toString renders only
 * the fields that are present.
 */
package com.belralor.com;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

public interface ImageDetector {
    List<Recognition> detect(Bitmap bitmap);

    class Recognition {

        private final String id;
        private final Float confidence;
        private RectF location;
        private Float distance;
        private final String title;
        private Float secondaryDistance;

        public Recognition(
                final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
            // Both distances start at -1.0f. The constructor takes no distance value.
            this.distance = -1.0f;
            this.secondaryDistance = this.distance;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            // Returns a copy, so callers cannot change the stored rectangle through it.
            return new RectF(location);
        }

        @Override
        public String toString() {
            String resultString = "";
            if (id != null) {
                resultString += "[" + id + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                // The fraction is scaled to percent with one decimal, so 0.873f prints as "(87.3%)
                // ".
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }
            // Each appended part ends with a space, and trim removes the trailing one.
            return resultString.trim();
        }
    }
}
