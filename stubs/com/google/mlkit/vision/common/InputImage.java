// Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit, whose Android-only natives cannot
// run on a JVM): an image from a bitmap, NV21 bytes or a YUV_420_888 media image, plus the clockwise
// degrees it must be turned to stand upright. The stand-in detectors read it through upright().
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import standin.Pixels;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final Pixels pixels;
    private final int rotation;

    private InputImage(Pixels pixels, int rotation) {
        if (rotation % 90 != 0) throw new IllegalArgumentException("Invalid rotation: " + rotation);
        this.pixels = pixels;
        this.rotation = rotation;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(Pixels.of(bitmap), rotationDegrees);
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("Only NV21 is supported: " + format);
        return new InputImage(Pixels.fromNv21(bytes, width, height), rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 is supported: " + image.getFormat());
        }
        Image.Plane[] planes = image.getPlanes();
        return new InputImage(Pixels.fromYuv(bytes(planes[0]), 0, planes[0].getRowStride(), planes[0].getPixelStride(),
                bytes(planes[1]), 0, bytes(planes[2]), 0, planes[1].getRowStride(), planes[1].getPixelStride(),
                image.getWidth(), image.getHeight()), rotationDegrees);
    }

    private static byte[] bytes(Image.Plane plane) {
        ByteBuffer buffer = plane.getBuffer().duplicate();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    public int getWidth() {
        return pixels.width;
    }

    public int getHeight() {
        return pixels.height;
    }

    public int getRotationDegrees() {
        return rotation;
    }

    /** The image turned upright: the frame the detectors' coordinates refer to. */
    public Pixels upright() {
        return pixels.rotate(rotation);
    }
}
