package com.belralor.com;

import org.opencv.core.Point;

/**
 * One side of the slanted template drawn by the overlay: its two end points, whether the edge was
 * found along it, and the width of the band searched around it.
 */
public class Segment {
    public boolean matched;
    public Point start;
    public Point end;
    public int thickness;

    public Segment(boolean matched, Object start, Object end, int thickness) {
        this.matched = matched;
        this.start = (Point) start;
        this.end = (Point) end;
        this.thickness = thickness;
    }
}
