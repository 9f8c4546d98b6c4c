package com.belralor.com;

import org.opencv.core.Point;

/**
 * A straight band between two points: the line from firstCorner to secondCorner, size pixels
 * wide. SlantEdgeDetector searches each template side inside such a band.
 */
public class CornerBox {
    public Point firstCorner;
    public Point secondCorner;
    public int size;

    public CornerBox() {
        this(new Point(0, 0), new Point(0, 0), 0);
    }

    public CornerBox(Point firstCorner, Point secondCorner, int size) {
        this.firstCorner = firstCorner;
        this.secondCorner = secondCorner;
        this.size = size;
    }

    public CornerBox(CornerBox box) {
        this(box.firstCorner, box.secondCorner, box.size);
    }

    public double length() {
        double dx = secondCorner.x - firstCorner.x;
        double dy = secondCorner.y - firstCorner.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public CornerBox scaleUp(double factor) {
        return new CornerBox(new Point(firstCorner.x * factor, firstCorner.y * factor),
                new Point(secondCorner.x * factor, secondCorner.y * factor),
                (int) Math.round(size * factor));
    }
}
