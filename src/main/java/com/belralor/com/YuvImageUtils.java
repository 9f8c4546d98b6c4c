/*
 * Converts camera YUV frames, either separate planes or NV21 bytes, into packed ARGB ints through
 * one shared per-pixel integer conversion. It also computes the byte size of a 2x2-subsampled YUV
 * buffer and builds a Matrix that rotates, scales and recentres an image of one size into another.
 */
package com.belralor.com;

import android.graphics.Matrix;

public abstract class YuvImageUtils {
    private static final TagLogger log = new TagLogger();

    public static void convertYuv420ToArgb(byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        int pixel = 0;

        for(int i = 0; i < height; ++i) {
            int pY = yRowStride * i;
            // One chroma row serves two luma rows, so the row index is halved; the caller's out
            // array must hold at least width * height ints.
            int uvRow = uvRowStride * (i >> 1);

            for(int j = 0; j < width; ++j) {
                int uvOffset = (j >> 1) * uvPixelStride + uvRow;
                out[pixel++] = yuvToArgbPixel(yPlane[pY + j] & 255, uPlane[uvOffset] & 255, vPlane[uvOffset] & 255);
            }
        }

    }

    public static void convertNv21ToArgb(byte[] yData, int width, int height, int[] out) {
        int pos = width * height;
        int pixel = 0;

        for(int i = 0; i < height; ++i) {
            // Chroma starts right after the width * height luma bytes and holds interleaved V,U
            // pairs, one pair per two pixels and per two rows.
            int pUv = pos + (i >> 1) * width;
            int v = 0;
            int u = 0;

            for(int j = 0; j < width; ++j) {
                int y = yData[pixel] & 255;
                // A new pair is read only on even columns, so columns 2k and 2k+1 share the same u
                // and v.
                if ((j & 1) == 0) {
                    v = yData[pUv++] & 255;
                    u = yData[pUv++] & 255;
                }

                out[pixel++] = yuvToArgbPixel(y, u, v);
            }
        }

    }

    private static int yuvToArgbPixel(int y, int u, int v) {
        y -= 16;
        u -= 128;
        v -= 128;
        if (y < 0) {
            y = 0;
        }

        // The channels are computed in fixed point and clamped to 0..262143. Each clamp keeps bits
        // 10 to 17 as the 8-bit channel, so the shifts place red at bits 16-23, green at 8-15 and
        // blue at 0-7 with full alpha. For example, y=16 with u=v=128 gives opaque black, and
        // y=235 gives 219*1192=261048, which shifts down to 254 per channel.
        int r = y * 1192 + v * 1634;
        int g = y * 1192 - v * 833 - u * 400;
        int b = y * 1192 + u * 2066;
        r = r > 262143 ? 262143 : (r < 0 ? 0 : r);
        g = g > 262143 ? 262143 : (g < 0 ? 0 : g);
        b = b > 262143 ? 262143 : (b < 0 ? 0 : b);
        return -16777216 | r << 6 & 16711680 | g >> 2 & '\uff00' | b >> 10 & 255;
    }

    public static int calculateYuvSize(int width, int height) {
        int ySize = width * height;
        // Each chroma plane gets one sample per 2x2 block, rounded up; for a 5x3 image this is 15
        // + 3*2*2 = 27 bytes.
        int pixelsPerCUv = (width + 1) / 2 * ((height + 1) / 2);
        return ySize + pixelsPerCUv * 2;
    }

    public static Matrix createTransformMatrix(int inWidth, int inHeight, int outWidth, int outHeight, int rotation, boolean scaleToFill, int firstPassInnerW, int firstPassInnerH) {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            if (rotation % 90 != 0) {
                log.warn("Rotation of %d % 90 != 0", rotation);
            }

            // The centre moves to the origin first, so the rotation turns the image about its
            // centre.
            matrix.postTranslate((float)(-inWidth) / 2.0F, (float)(-inHeight) / 2.0F);
            matrix.postRotate((float)rotation);
        }

        // Swapped is true for 90 and 270 (and their negatives), false for 0 and 180, so the
        // effective input size matches the rotated orientation.
        boolean transformedSwapped = (Math.abs(rotation) + 90) % 180 == 0;
        int inEffectiveWidth = transformedSwapped ? inHeight : inWidth;
        int inEffectiveHeight = transformedSwapped ? inWidth : inHeight;
        if (inEffectiveWidth != outWidth || inEffectiveHeight != outHeight) {
            float scaleFactorX = (float)outWidth / (float)inEffectiveWidth;
            float scaleFactorY = (float)outHeight / (float)inEffectiveHeight;
            if (scaleToFill) {
                // Fill uses the larger factor so both output sides are covered and the excess
                // overflows; otherwise each axis is scaled independently, which can distort the
                // aspect ratio.
                float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }

        if (rotation != 0) {
            // Moves the rotated, centred image back so that its centre lands at the centre of the
            // output.
            matrix.postTranslate((float)outWidth / 2.0F, (float)outHeight / 2.0F);
        }

        if (firstPassInnerW != -1) {
            // A value of -1 skips this step. Otherwise the image shifts right by half the size
            // difference, measured on width when swapped and on height otherwise, and the absolute
            // value keeps the shift positive.
            float passDiff = transformedSwapped ? (float)(firstPassInnerW - outWidth) / 2.0F : (float)(firstPassInnerH - outHeight) / 2.0F;
            matrix.postTranslate(Math.abs(passDiff), 0.0F);
        }

        return matrix;
    }
}
