package com.fenmevia.example;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.belralor.com.YuvImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The device's YUV-to-JPEG encoder, which Robolectric's host graphics lack: the NV21 picture is
 * turned into ARGB pixels and written by the Bitmap JPEG encoder. (Set in robolectric.properties.)
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = real.getWidth();
        int height = real.getHeight();
        int[] argb = new int[width * height];
        YuvImageUtils.convertNv21ToArgb(real.getYuvData(), width, height, argb);
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Bitmap picture = Bitmap.createBitmap(frame, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return picture.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
