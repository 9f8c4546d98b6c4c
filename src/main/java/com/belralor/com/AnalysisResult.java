package com.belralor.com;

import org.opencv.core.Mat;

/**
 * One analysed camera frame handed from a capture screen's frame processor to the
 * DocumentDetectionThread: the frame, a reduced copy, and the scores measured on it.
 */
public class AnalysisResult {
    public Mat mat;
    public Mat small;
    public int focusScore;
    public int lightScore;
    public double glarePercent;

    public AnalysisResult(Mat mat, Mat small, int focusScore, int lightScore, double glarePercent) {
        this.mat = mat;
        this.small = small;
        this.focusScore = focusScore;
        this.lightScore = lightScore;
        this.glarePercent = glarePercent;
    }

    public void release() {
        ImageUtils2.releaseMat(mat);
        ImageUtils2.releaseMat(small);
    }
}
