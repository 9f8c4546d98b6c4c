package com.belralor.com;

import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;

/**
 * Geometry of the slanted-ID template.
 */
public class FrameUtils {

    /**
     * Returns the corners of a quadSize card seen tilted back by angle degrees about its horizontal
     * centre line, centred in a frame of frameSize, in the order top-left, top-right, bottom-right,
     * bottom-left. The camera is a pinhole whose focal length and distance to the card both equal the
     * frame's longer side, so the far top edge comes out narrower than the near bottom edge: the
     * trapezoid the slanted screens test for (top and bottom level, both sides inset alike). At 0
     * degrees a 200x100 quad in a 400x300 frame gives (100,100), (300,100), (300,200), (100,200).
     */
    public static MatOfPoint2f buildSlantedQuad(Size quadSize, Size frameSize, double angle) {
        double cx = frameSize.width / 2.0;
        double cy = frameSize.height / 2.0;
        double hw = quadSize.width / 2.0;
        double hh = quadSize.height / 2.0;
        double rad = Math.toRadians(angle);
        double distance = Math.max(frameSize.width, frameSize.height);
        double topScale = distance / (distance + hh * Math.sin(rad));
        double bottomScale = distance / (distance - hh * Math.sin(rad));
        double topY = cy - hh * Math.cos(rad) * topScale;
        double bottomY = cy + hh * Math.cos(rad) * bottomScale;
        return new MatOfPoint2f(new Point(cx - hw * topScale, topY), new Point(cx + hw * topScale, topY),
                new Point(cx + hw * bottomScale, bottomY), new Point(cx - hw * bottomScale, bottomY));
    }
}
