/*
 * Stateless float helpers; division by zero gives Infinity or NaN instead of throwing.
 */
package com.belralor.com;

import android.graphics.RectF;

public abstract class RangeMath {
    public static float aspectRatio(RectF rect) { return rect.width() / rect.height(); }
    public static float divide(float a, float b) { return a / b; }
    public static float slope(float x0, float y0, float x1, float y1) { return (y1 - y0) / (x1 - x0); }
    public static float multiply(float a, float b) { return a * b; }
    /**
     * Example: scaleOffset(2, 1, 10, 4) gives (10 - 2) / 4 + 1 = 3.
     */
    public static float scaleOffset(float a, float b, float c, float d) { return (c - a) / d + b; }
    public static float inverseScale(float x0, float y0, float x1, float y1) { return y0 - y1 * (x1 - x0); }
    public static float interpolate(float base, float a, float b, float t) { return base + t * (b - a); }
    /**
     * Example: reverseScale(2, 10, 20, 4) gives 20 - (10 - 2) / 4 = 18.
     */
    public static float reverseScale(float a, float b, float c, float d) { return c - (b - a) / d; }
}
