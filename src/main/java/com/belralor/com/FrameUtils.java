package com.belralor.com;

import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;

/**
 * Geometry of the slanted-ID template.
 */
public class FrameUtils {

    /**
     * Returns the corners of a quadSize rectangle turned by angle degrees (clockwise on screen)
     * about the centre of a frame of frameSize, in the order top-left, top-right, bottom-right,
     * bottom-left of the unturned rectangle. For example, a 200x100 quad at 0 degrees in a 400x300
     * frame gives (100,100), (300,100), (300,200), (100,200).
     */
    public static MatOfPoint2f buildSlantedQuad(Size quadSize, Size frameSize, double angle) {
        double cx = frameSize.width / 2.0;
        double cy = frameSize.height / 2.0;
        double hw = quadSize.width / 2.0;
        double hh = quadSize.height / 2.0;
        double rad = Math.toRadians(angle);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double[][] offsets = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
        Point[] points = new Point[4];
        for (int i = 0; i < 4; i++) {
            double dx = offsets[i][0];
            double dy = offsets[i][1];
            points[i] = new Point(cx + dx * cos - dy * sin, cy + dx * sin + dy * cos);
        }
        return new MatOfPoint2f(points);
    }
}
