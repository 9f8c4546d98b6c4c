// Stand-in for org.opencv.android.Utils (OpenCV's Android module, whose methods are native code for
// Android only): copies pixels between android.graphics.Bitmap and OpenCV Mats in plain Java, on
// top of org.openpnp:opencv.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    /** Fills mat with the bitmap as 8-bit RGBA (CV_8UC4), the bitmap's size. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Draws an 8-bit gray, RGB or RGBA mat of the bitmap's size into the (mutable) bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (mat.cols() != w || mat.rows() != h) {
            throw new IllegalArgumentException("Mat size " + mat.cols() + "x" + mat.rows() + " differs from bitmap size " + w + "x" + h);
        }
        Mat rgba = mat;
        if (mat.type() == CvType.CV_8UC1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.type() != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + CvType.typeToString(mat.type()));
        }
        byte[] bytes = new byte[w * h * 4];
        rgba.get(0, 0, bytes);
        if (rgba != mat) rgba.release();
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = ((bytes[4 * i + 3] & 0xff) << 24) | ((bytes[4 * i] & 0xff) << 16)
                    | ((bytes[4 * i + 1] & 0xff) << 8) | (bytes[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }
}
