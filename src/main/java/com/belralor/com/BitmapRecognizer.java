package com.belralor.com;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Generic interface for interacting with different recognition engines.
 */
public interface BitmapRecognizer {

    void setUseNnapi(boolean isChecked);
    /** A result returned by a Recognizer describing what was recognized. */
    public class Recognition {
        /**
         * A unique identifier for what has been recognized.
         */
        private final String id;

        /** Display name for the recognition. */
        private final String title;

        /**
         * A score for how good the recognition is.
         */
        private final Float confidence;

        /** Optional location within the source image for the location of the recognized object. */
        private RectF location;

        /**
         * Both scales stay at -1 until a setter replaces them.
         */
        private Float scale = (float) -1;

        private Float cropScale = (float) -1;
        private Float minX = (float) 0,minY = (float) 0,maxX = (float) 0;
        private boolean matched = false;
        private boolean verified = false;

        private boolean valid = false;
        /**
         * id, title and confidence are fixed once constructed. Location and the remaining fields
         * can change later, and any argument may be null; toString skips null ones.
         */
        public Recognition(
                final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public void setMatched(boolean matched){
            this.matched = matched;
        }

        public void setValid(boolean valid){
            this.valid = valid;
        }
        public void setEnabled(boolean enabled){this.enabled = enabled;}
        public void setVerified(boolean verified){
            this.verified = verified;
        }
        public Float getMinY() {
            return minY;
        }
        public void setMinY(Float minY) {
            this.minY = minY;
        }

        public Float getMinX() {
            return minX;
        }
        public Float getMaxX() {
            return maxX;
        }
        public String getTitle() {
            return title;
        }
        public Float getCropScale() {
            return cropScale;
        }
        public boolean isMatched() {
            return matched;
        }
        public boolean isValid(){
            return valid;
        }

        public boolean isVerified(){
            return verified;
        }
        public void setScale(Float scale) {
            this.scale = scale;
        }

        public Float getConfidence() {
            return confidence;
        }
        public Float getMaxY() {
            return maxY;
        }
        public void setMaxY(Float maxY) {
            this.maxY = maxY;
        }
        public void setMinX(Float minX) {
            this.minX = minX;
        }
        public void setMaxX(Float maxX) {
            this.maxX = maxX;
        }
        public void setCropScale(Float cropScale) {
            this.cropScale = cropScale;
        }

        /**
         * Field initialisers run before the constructor body whatever their position, so maxY also
         * starts at 0 like the other bounds.
         */
        private Float maxY = (float) 0;
        private boolean enabled = false;

        private Float realScore;
        private Float photoCopyScore = 0f;
        private Float screenScore = 0f;
        private Float glareValue = 0f;
        private boolean glareDetected;
        private boolean mrzDetected;
        private boolean barcodeDetected;
        private boolean documentInside;

        /**
         * The realness score of the document (the detector's confidence when no realness model
         * runs); selectBestResult replaces it with the average over the recent frames.
         */
        public Float getAverageScore() {
            return realScore;
        }

        public void setRealScore(Float realScore) {
            this.realScore = realScore;
        }

        public Float getPhotoCopyScore() {
            return photoCopyScore;
        }

        public void setPhotoCopyScore(Float photoCopyScore) {
            this.photoCopyScore = photoCopyScore;
        }

        public Float getScreenScore() {
            return screenScore;
        }

        public void setScreenScore(Float screenScore) {
            this.screenScore = screenScore;
        }

        public boolean hasGlare() {
            return glareDetected;
        }

        public void setGlareDetected(boolean glareDetected) {
            this.glareDetected = glareDetected;
        }

        /**
         * The confidence of the frame's glare detection.
         */
        public Float getGlareScore() {
            return glareValue;
        }

        public void setGlareValue(Float glareValue) {
            this.glareValue = glareValue;
        }

        /**
         * An MRZ was detected in the frame, so its text angle is checked before extraction.
         */
        public boolean needsAngleCheck() {
            return mrzDetected;
        }

        public void setMrzDetected(boolean mrzDetected) {
            this.mrzDetected = mrzDetected;
        }

        /**
         * A PDF417 barcode was detected in the frame, so the barcode scan timer runs.
         */
        public boolean needsScanTimer() {
            return barcodeDetected;
        }

        public void setBarcodeDetected(boolean barcodeDetected) {
            this.barcodeDetected = barcodeDetected;
        }

        public void setDocumentInside(boolean documentInside) {
            this.documentInside = documentInside;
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
                // Confidence is treated as a fraction: 0.873 prints as "(87.3%)". The default
                // locale decides the decimal mark.
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }

        public Float getScale() {
            return scale;
        }

        /**
         * Stores the given rectangle itself, not a copy, so later changes by the caller show
         * through.
         */
        public void setLocation(RectF location) {
            this.location = location;
        }
        public RectF getLocation() {
            // Returns a copy, so callers who change it do not alter the stored rectangle.
            return new RectF(location);
        }
    }

    /**
     * Runs inference on the passed in bitmap.
     *
     * @param bitmap The image to run inference on.
     * @return A list of results.
     */
    List recognizeImage(Bitmap bitmap);
}
