package com.belralor.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Bitmap, drawable and edge helpers used by the capture and preview screens. Rotation by degrees
 * is ImageUtils2.rotateBitmap.
 */
public abstract class ImageUtils {
    /** Longest side, in pixels, that resizeBitmap keeps. */
    private static final int MAX_SIDE = 1280;

    public static Bitmap copyArgb(Bitmap bmp) {
        return bmp.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * ID images are stored in landscape: a portrait bitmap is turned a quarter turn clockwise,
     * a landscape one is returned as is.
     */
    public static Bitmap correctOrientation(Bitmap bmp) {
        if (bmp.getHeight() > bmp.getWidth()) {
            return ImageUtils2.rotateBitmap(bmp, 90);
        }
        return bmp;
    }

    /** Flips the bitmap left to right, as a front camera image is seen in a mirror. */
    public static Bitmap mirror(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, so its longer side is at most MAX_SIDE;
     * a smaller bitmap is returned as is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= MAX_SIDE) {
            return bitmap;
        }
        float scale = MAX_SIDE / (float) longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Halves a bitmap drawable's size for devices with little memory; other drawables are returned
     * unchanged.
     */
    public static Drawable scaleDrawable(Context context, Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
        return new BitmapDrawable(context.getResources(), scaled);
    }

    /**
     * Canny edges with thresholds set around the median grey level: (1 - sigma) and (1 + sigma)
     * times the median, clipped to 0..255. The edges are written into edges, which is returned.
     */
    public static Mat autoCanny(Mat gray, double sigma, Mat edges) {
        Mat sorted = gray.reshape(1, 1).clone();
        Core.sort(sorted, sorted, Core.SORT_EVERY_ROW + Core.SORT_ASCENDING);
        double median = sorted.get(0, (int) (sorted.total() / 2))[0];
        sorted.release();
        double lower = Math.max(0, (1.0 - sigma) * median);
        double upper = Math.min(255, (1.0 + sigma) * median);
        Imgproc.Canny(gray, edges, lower, upper);
        return edges;
    }

    /**
     * The point where the lines through the two boxes' corners cross; for parallel lines, the
     * first box's second corner.
     */
    public static Point intersection(CornerBox a, CornerBox b) {
        double x1 = a.firstCorner.x, y1 = a.firstCorner.y, x2 = a.secondCorner.x, y2 = a.secondCorner.y;
        double x3 = b.firstCorner.x, y3 = b.firstCorner.y, x4 = b.secondCorner.x, y4 = b.secondCorner.y;
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (d == 0) {
            return new Point(x2, y2);
        }
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
        return new Point(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }
}
