/*
 * Takes camera preview frames and runs ML Kit face detection on one frame at a time. It hands the
 * faces, the detector's InputImage and an upright Bitmap of the same frame to a
 * FrameAnalysisListener. The busy flag makes process drop frames while a detection is pending, and
 * a finished detection clears it. The rotation used for both the detector and the bitmap depends
 * on the camera facing, the display rotation and the device model.
 */
package com.fenmevia.passivefacedetection;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.belralor.com.ImageUtils2;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.util.List;

public class FrameProcessor2 implements FrameProcessor, OnFailureListener {
    static String logTag = "MlKitProcessor";
    /**
     * Touched only through the synchronized accessors, because process and the detection callbacks
     * may run on different threads.
     */
    boolean busy = false;
    private FrameAnalysisListener resultListener;
    private final FaceDetector detector;
    public boolean isFrontCamera;
    public int orientation;

    interface FrameAnalysisListener {
        public void onFrameProcessed(InputImage image, List faces,Bitmap bitmapImage);

    }

    /**
     * Maps the Surface rotation constants 0 to 3 to degrees.
     */
    private static final SparseIntArray rotationDegrees = new SparseIntArray();
    static
    {
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);

    }
    public FrameProcessor2( FrameAnalysisListener listener) {
        // Landmark mode supplies the NOSE_BASE landmark the pose check reads. Tracking keeps face
        // ids stable across frames.
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .enableTracking()
                        .build();
        resultListener = listener;
        detector = FaceDetection.getClient(options);
    }

    @Override
    public void onFailure(Exception e) {
        Log.d(logTag,"Fail");
        setBusy(false);
    }

    @Override
    public void process(Frame frame) {

        if (isBusy())
            return;
        int rotation;
        // With the front camera, display ROTATION_180 uses 0 degrees and any other rotation uses
        // 270; the listed models use 180 and 90 instead. The back camera always uses 90.
        if(isFrontCamera) {
            if(orientation==Surface.ROTATION_180){
                if(Build.MODEL.equalsIgnoreCase("Nexus 6") || Build.MODEL.equalsIgnoreCase(" 6")|| Build.MODEL.equalsIgnoreCase("SVT4000 SE") || Build.MODEL.equalsIgnoreCase("Nexus 6P")){
                    rotation=rotationDegrees.get(Surface.ROTATION_180);
                }else{
                    rotation=rotationDegrees.get(Surface.ROTATION_0);
                }
            }else{
                if(Build.MODEL.equalsIgnoreCase("Nexus 6") || Build.MODEL.equalsIgnoreCase(" 6") || Build.MODEL.equalsIgnoreCase("SVT4000 SE") || Build.MODEL.equalsIgnoreCase("Nexus 6P")){
                    rotation=rotationDegrees.get(Surface.ROTATION_90);
                }else{
                    rotation=rotationDegrees.get(Surface.ROTATION_270);
                }
            }
        }else{
            rotation=rotationDegrees.get(Surface.ROTATION_90);
        }


        setBusy(true);
        Log.d(logTag,"process");
        // The detector reads the raw NV21 bytes together with the rotation. The bitmap is rotated
        // by the same degrees so that face boxes index the matching pixels.
        InputImage image = InputImage.fromByteArray(frame.getImage(),frame.getSize().width,frame.getSize().height,rotation, ImageFormat.NV21);
        Bitmap bitmapImage = ImageUtils2.rotateBitmap(ImageUtils2.yuvFrameToBitmap(frame),rotation);
        detector.process(image)
                .addOnSuccessListener(faces -> {
                    // Busy is cleared before the callback, so the next frame can start while the
                    // listener works. Task listeners added without an executor run on the main
                    // thread.
                    setBusy(false);
                    resultListener.onFrameProcessed(image, faces,bitmapImage);
                })
                .addOnFailureListener( e -> {
                    onFailure(e);
                });

    }

    protected synchronized boolean isBusy() {
        return busy;
    }

    protected synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }
}
