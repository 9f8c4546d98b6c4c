package com.belralor.com;

import com.fenmevia.facedetection.mlkit.GraphicOverlay;

import java.nio.ByteBuffer;

/**
 * Takes the NV21 preview frames CameraSource hands over, one at a time on its processing thread.
 */
public interface FrameReceiver {
    void receiveFrame(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay overlay);

    void release();
}
