package com.belralor.com;

import android.graphics.Bitmap;

import com.fenmevia.facedetection.mlkit.GraphicOverlay;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

/**
 * Base of the ML Kit frame processors fed by CameraSource. Each NV21 frame is turned into an
 * upright ARGB bitmap (the metadata rotation is in quarter turns) and handed to detectInImage; the
 * detector's results come back through onSuccess with that bitmap, or onFailure, on the thread the
 * task reports on (the main thread). While a detection is pending, new frames are dropped.
 */
public abstract class VisionProcessorBase implements FrameReceiver {
    private boolean processing = false;

    @Override
    public void receiveFrame(ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay overlay) {
        synchronized (this) {
            if (processing) {
                return;
            }
            processing = true;
        }
        try {
            int width = frameMetadata.getWidth();
            int height = frameMetadata.getHeight();
            byte[] nv21 = new byte[width * height * 3 / 2];
            ByteBuffer frame = data.duplicate();
            frame.rewind();
            frame.get(nv21, 0, Math.min(nv21.length, frame.remaining()));
            int[] argb = new int[width * height];
            YuvImageUtils.convertNv21ToArgb(nv21, width, height, argb);
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            final Bitmap upright = ImageUtils2.rotateBitmap(bitmap, frameMetadata.getRotation() * 90);
            detectInImage(InputImage.fromBitmap(upright, 0))
                    .addOnSuccessListener(results -> {
                        setProcessing(false);
                        onSuccess(upright, results, frameMetadata, overlay);
                    })
                    .addOnFailureListener(e -> {
                        setProcessing(false);
                        onFailure(e);
                    });
        } catch (RuntimeException e) {
            setProcessing(false);
            throw e;
        }
    }

    private synchronized void setProcessing(boolean processing) {
        this.processing = processing;
    }

    @Override
    public void release() {
        stop();
    }

    public abstract void stop();

    protected abstract Task detectInImage(InputImage image);

    protected abstract void onSuccess(Bitmap bitmap, Object results, FrameMetadata frameMetadata, GraphicOverlay overlay);

    protected abstract void onFailure(Exception e);
}
