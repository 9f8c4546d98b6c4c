/*
 * Wraps a CornerBox with a scale value and makes resized copies of it; each copy carries the scale
 * value over unchanged.
 */
package com.belralor.com;

import org.opencv.core.Point;

public class ScalableCornerBox extends CornerBox {
    public double scale;

    public ScalableCornerBox(CornerBox box, double scale) {
        super(box);
        this.scale = scale;
    }

    /**
     * Divides both corners and the size by factor, rounding the size: with factor 2, corner (100,
     * 40) becomes (50, 20) and size 25 becomes 13.
     */
    public ScalableCornerBox scaleDown(double factor) {
        CornerBox newBox = new CornerBox(
                new Point(this.firstCorner.x / factor, this.firstCorner.y / factor),
                new Point(this.secondCorner.x / factor, this.secondCorner.y / factor),
                (int) Math.round(this.size / factor)
        );
        return new ScalableCornerBox(newBox, this.scale);
    }

    /**
     * Multiplies instead of dividing, and returns the subtype rather than a plain CornerBox.
     */
    @Override
    public ScalableCornerBox scaleUp(double factor) {
        CornerBox newBox = new CornerBox(
                new Point(this.firstCorner.x * factor, this.firstCorner.y * factor),
                new Point(this.secondCorner.x * factor, this.secondCorner.y * factor),
                (int) Math.round(this.size * factor)
        );
        return new ScalableCornerBox(newBox, this.scale);
    }

}
