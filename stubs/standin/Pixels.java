// Shared by the stand-ins in this folder (camera devices, ML Kit, OpenCV Android utils): plain Java
// pixel conversions between ARGB ints, NV21 bytes and bitmaps. No third-party code stands behind it.
package standin;

import android.graphics.Bitmap;

public final class Pixels {
    public final int width;
    public final int height;
    /** ARGB, row by row. */
    public final int[] argb;

    public Pixels(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    public static Pixels of(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return new Pixels(w, h, px);
    }

    public Bitmap toBitmap() {
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Scales to w x h, cutting off the sides (or top and bottom) that do not fit the new shape. */
    public Pixels centerCrop(int w, int h) {
        double scale = Math.max((double) w / width, (double) h / height);
        double offX = (width * scale - w) / 2, offY = (height * scale - h) / 2;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = Math.min(height - 1, (int) ((y + offY) / scale));
            for (int x = 0; x < w; x++) {
                int sx = Math.min(width - 1, (int) ((x + offX) / scale));
                out[y * w + x] = argb[sy * width + sx];
            }
        }
        return new Pixels(w, h, out);
    }

    /** Turned clockwise by 0, 90, 180 or 270 degrees. */
    public Pixels rotate(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        if (d == 0) return this;
        int w2 = d == 180 ? width : height, h2 = d == 180 ? height : width;
        int[] out = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int nx, ny;
                if (d == 90) { nx = height - 1 - y; ny = x; }
                else if (d == 180) { nx = width - 1 - x; ny = height - 1 - y; }
                else { nx = y; ny = width - 1 - x; }
                out[ny * w2 + nx] = argb[y * width + x];
            }
        }
        return new Pixels(w2, h2, out);
    }

    /** Luminance 0..255 of each pixel. */
    public int[] luma() {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            out[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
        }
        return out;
    }

    /** NV21 bytes (BT.601, video range); width and height are cut down to even numbers. */
    public byte[] toNv21() {
        int w = width & ~1, h = height & ~1;
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[i + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /** From NV21 bytes of the given (even) size. */
    public static Pixels fromNv21(byte[] nv21, int w, int h) {
        return fromYuv(nv21, 0, w, 1, nv21, w * h + 1, nv21, w * h, w, 2, w, h);
    }

    /** From YUV 4:2:0 planes with the given strides (also NV21 and YUV_420_888 images). */
    public static Pixels fromYuv(byte[] yb, int yOff, int yRow, int yPix, byte[] ub, int uOff, byte[] vb, int vOff,
                                 int uvRow, int uvPix, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int yy = (yb[yOff + y * yRow + x * yPix] & 0xff) - 16;
                int c = (y / 2) * uvRow + (x / 2) * uvPix;
                int u = (ub[uOff + c] & 0xff) - 128, v = (vb[vOff + c] & 0xff) - 128;
                int y1 = 1192 * Math.max(yy, 0);
                int r = clamp((y1 + 1634 * v) >> 10), g = clamp((y1 - 833 * v - 400 * u) >> 10), b = clamp((y1 + 2066 * u) >> 10);
                out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return new Pixels(w, h, out);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
