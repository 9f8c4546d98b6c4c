/*
 * Runs a camera-based four-finger capture. It reads thresholds and options from the launching
 * intent and opens the back camera with Fotoapparat. Each preview frame goes to a FrameAnalyzer,
 * which runs a fresh FingerDetector on a half-size copy, turns the measured finger gap into
 * move-closer, hold-steady or move-away guidance, and hands high-scoring frames to a
 * FocusCheckThread. When that thread calls onFocusFrame, frame analysis stops and one
 * full-resolution photo is queued on a HighResProcessor. Its onResult callbacks save each finger
 * as PNG files and Base64 map entries, and onProgress ends the activity through finishCapture. The
 * synchronized processing flag is shared between the camera frame thread and the focus callback.
 */
package com.fenmevia.fourFingCapture;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.appit.Constants;
import com.fenmevia.client.FourFingerCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.DebugLogger;
import com.belralor.com.DeviceConfig;
import com.belralor.com.FileUtils;
import com.belralor.com.ImageUtils2;
import com.belralor.com.RecordType;
import com.belralor.com.Recordable;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements both listener interfaces, so the focus-check thread and the high-resolution processor
 * report back through onFocusFrame, onFocusResults, onResult, onProgress and createResult.
 */
public class FingerDetectionActivity extends Activity implements FocusCheckThread.FocusListener, HighResProcessor.HighResListener {
    /**
     * Hex colours without a leading '#'. initViews prepends '#' before Color.parseColor. The alpha
     * fields below run from 0 to 1.
     */
    private String backgroundColor = "FFAD36";
    private String backButtonColor = "FFAD36";
    private float backgroundAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    /**
     * Per-finger minimum thresholds passed to every FingerDetector built here. readBundle forces a
     * finger's pair to 0 when that finger is not processed.
     */
    private int babyFingerMinThreshold = 0;
    private int ringFingerMinThreshold = 0;
    private int middleFingerMinThreshold = 0;
    private int indexFingerMinThreshold = 0;

    private int babyFingerThreshold = 0;
    private int ringFingerThreshold = 0;
    private int middleFingerThreshold = 0;
    private int indexFingerThreshold = 0;

    /**
     * Per-finger enable flags handed to FingerDetector.setFingersToProcess. saveFingerImages later
     * reads them back through enabledFingers.
     */
    private boolean processIndexFinger = true;
    private boolean processMiddleFinger = true;
    private boolean processRingFinger = true;
    private boolean processBabyFinger = true;
    private boolean captureLeftHand = true;
    private boolean maskUnwantedPart = false;
    protected boolean processCapturedFinger = true;
    protected int initialFrameHeight = 0;
    /**
     * A frame is submitted for focus checking only when the detector score times 100 exceeds this
     * value. With the default 40, a score of 0.45 (45) passes and 0.38 does not.
     */
    private int fingerLengthThreshold = 40;
    private int sharpThreshold = 20;
    /**
     * Number of frames in each block of the rolling finger-gap average shown in debug mode.
     */
    private int fingerCountForAverage = 5;
    /**
     * Used as the output height when finger images are resized; the width follows the image's
     * aspect ratio.
     */
    private int saveImageWidth = 450;
    /**
     * Passed to each segment's processImage when finger images are saved.
     */
    private float aggressivenessFactor = 1.5f;
    /**
     * readBundle recomputes this as ridgeWidth / 10, so a ridgeWidth of 60 gives 6.0.
     */
    private float ridgeScale = 4.5f; // ridgeWidth / 10
    private int ridgeWidth = 45;
    /**
     * Zoom in percent. startCamera passes zoomCamera / 100 to setZoom, so 5 becomes 0.05, and 0
     * skips the call.
     */
    private int zoomCamera = 5;

    private Fotoapparat fotoapparat;
    private boolean cameraRunning;
    private ImageView backButton;
    private CameraView cameraView;
    public FingerDetector detector;
    private CustomView customView;

    private HighResProcessor frameSaver;
    private FocusCheckThread captureThread;
    /**
     * Holds one HandSegment per enabled finger and null for each disabled one, so indexes line up
     * with detector.enabledFingers.
     */
    private ArrayList fingerMarkers = new ArrayList<>();
    /**
     * Hand guide area in percent of the view, stored as Rect(x, y, width, height). It is set in
     * initViews and remapped by every analyzed frame.
     */
    private Rect handRect;
    private Mat mat;
    private ImageView debugMaskView;
    private int overlayColor;
    private int orangeColor;
    private int redColor;
    private int greenColor;
    private TextView headerText;
    private RelativeLayout headerStripe;
    private TextView infoText;
    private TextView fingerCloseText, fingerFarText;
    private int fingerCounter = 0;
    /**
     * Last non-zero finger gap as a percent of the ROI width. The header shows it in debug mode.
     */
    private double currentPercent;
    private int startIndex = 0;
    /**
     * Together with averageAccumulator, implements a block average of fingerCountForAverage raw
     * centroid gaps; displayedAverage holds the last completed block.
     */
    private int sampleCount;
    private double averageAccumulator;
    private ImageView closeFarImage;
    /**
     * Percent of the half-size frame width used as the ROI when converting a finger gap into a
     * percent.
     */
    private int handRoiPercent;
    private String moveCloserLabel;
    private String moveAwayLabel;
    private String incorrectHandLabel;
    private String holdSteadyLabel;
    private String capturingLabel;
    private String fingerTooCloseLabel;
    private String fingerTooFarLabel;
    private double displayedAverage;
    /**
     * Maps finger codes such as RIFINGER to the Base64 string of the saved finger image. A later
     * image for the same code replaces the earlier one.
     */
    private HashMap capturedImages = new HashMap();
    /**
     * Incremented once per focus frame and used as the tag number in the photo's file name.
     */
    private int captureCount = 0;
    private ProgressDialog progressDialog;
    private FingerDetector.HandSide handSide = FingerDetector.HandSide.Left;
    private int handImageRes = R.drawable.hand_position_default;
    private String patientLabelPrefix = "unknown";
    /**
     * Chooses the torch-capable flash selector in buildFotoapparat; the debug flash button toggles
     * it.
     */
    boolean flashOn = true;
    /**
     * Starts true. onFocusFrame clears it so the analyzer drops every later preview frame.
     */
    private boolean processing = true;
    /**
     * Replaced for each analyzed frame and passed by reference to updateOverlay.
     */
    private GuidanceState guidanceState;

    /**
     * Synchronized because the camera's frame thread reads the flag while onFocusFrame writes it
     * from another thread.
     */
    private synchronized boolean isProcessing() {
        return processing;
    }

    private synchronized void setProcessing(boolean processing) {
        this.processing = processing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the status bar for the whole capture.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // Runs before any FingerDetector is built, because the detector constructors read the
        // thresholds and hand side it sets.
        readBundle(intent);

        // OpenCV's native library must be loaded before a Mat can be allocated. If loading fails,
        // neither mat nor the detector is created here.
        if (OpenCVLoader.initDebug()) {
            mat = new Mat();
            detector = new FingerDetector(indexFingerMinThreshold, middleFingerMinThreshold, ringFingerMinThreshold, babyFingerMinThreshold, indexFingerThreshold, middleFingerThreshold, ringFingerThreshold, babyFingerThreshold, handSide);
            detector.setFingersToProcess(processIndexFinger, processMiddleFinger, processRingFinger, processBabyFinger);
        }
        // The layout is inflated before initViews looks up views. loadLabels runs first because
        // initViews pads the two finger labels it loads.
        setContentView(R.layout.finger_detection_layout);
        loadLabels();
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets the next onResume run startCamera again and rebuild the camera
        // and threads.
        cameraRunning = false;
        try {
            if (fotoapparat != null) {
                fotoapparat.stop();
            }
        } catch (Exception e) {
            DebugLogger.log("FingerDetectionActivity", "onPause exception: " + e.getMessage());
        }

        try {
            // Deletes the capture folder when the screen is left. startCamera creates it again,
            // and any failure here is ignored.
            FileUtils.deleteFile(Constants.FOUR_FINGER_PATH);
        } catch (Exception e) {
        }
        // Stops both worker threads; the next startCamera creates new ones.
        if (captureThread != null) {
            captureThread.stopCapture();
        }
        if (frameSaver != null) {
            frameSaver.stopProcessing();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 matches the request made in onResume. An empty grantResults array, as
        // from an interrupted request, does nothing.
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // A denial reports PERMISSION_NOT_GRANTED with an empty image map and closes the
                // screen.
                finishCapture(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            // Always asked; a denial is reported in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            // startCamera returns at once if the camera is already running, so repeated resumes do
            // not start duplicate threads.
            startCamera();
        }
    }

    private void cancelCapture() {
        // finishCapture only posts its work to the UI thread, so the listener is called after this
        // method has returned and finish() has been requested.
        finishCapture(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    private void completeCapture() {
        finishCapture(ResponseStatusCode.SUCCESS);
        finish();
    }


    /**
     * Guidance flags for the current preview frame.
     */
    private class GuidanceState {
        /**
         * updateOverlay checks these flags in a fixed order and uses the first one that is true:
         * capturingDetail, badHand, holdSteady, moveAwayError, tooClose, moveCloserError, tooFar.
         */
        public boolean badHand;
        public boolean holdSteady;
        public boolean tooClose; // move away warning
        public boolean moveAwayError;
        public boolean tooFar; // move closer warning
        public boolean moveCloserError;
        public boolean capturingDetail;
    }

    /**
     * Analyzes preview frames and updates the capture guidance.
     */
    private class FrameAnalyzer implements FrameProcessor {
        /**
         * Runs on the camera's frame thread for each preview frame. It raises that thread's
         * priority and does nothing once processing has been cleared.
         */
        @Override
        public void process(@NonNull Frame frame) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            if (!isProcessing()) {
                return;
            }
            guidanceState = new GuidanceState();
            // Hand area mapped into the coordinates of the unrotated frame, in percent
            Rect rect = new Rect(handRect.y, 100 - handRect.width, handRect.height - handRect.y, handRect.width);
            // A new detector is built for each frame, so a result handed to the focus thread is
            // not overwritten by the next frame.
            FingerDetector result = createResult();
            Bitmap scaledBitmap = null;
            long analysisStart;
            String info = "";
            int fontColor = Color.GREEN;
            // Both Mats are allocated before the try block so the releases after it always have
            // something to free, even when analysis throws.
            Mat copy = new Mat();
            Mat halfSize = new Mat();
            Mat maskPreview = null;
            if (frame != null) {
                try {
                    if (frame.getImage() != null) {
                        copy = ImageUtils2.yuvFrameToMat(frame);
                        if (copy.empty()) {
                            // An empty conversion ends this frame with no overlay or debug update.
                            return;
                        }
                        // Detection runs at half resolution to keep per-frame cost down. halfSize
                        // is released as soon as detect returns.
                        Imgproc.resize(copy, halfSize, new Size(), 0.5, 0.5, Imgproc.INTER_LINEAR);
                        Log.d("Finger", copy.cols() + "x" + copy.rows());
                        // The int product is divided by 100 before the double division by 4. For a
                        // half-size width of 960: 960 * 70 / 100 = 672, and 672 / 4.0 = 168.0.
                        double fovX = halfSize.width() * handRoiPercent / 100 / 4.0d;
                        info = String.format("No Hand");
                        maskPreview = new Mat();
                        analysisStart = System.currentTimeMillis();
                        float score = result.detect(halfSize, rect);
                        ImageUtils2.releaseMat(halfSize);
                        info += String.format(" %1.2f", score * 100);
                        Log.i("Finger", "FingerDetectionActivity.processFrame: score=" + (score * 100));
                        // Taken from the raw score, before the guidance bands below may zero it.
                        // The overlay therefore still shows a detection that was not submitted.
                        boolean found = (score * 100 > fingerLengthThreshold);
                        float avgDist = 0;
                        // Mean centroid gap over all segments. Each term is divided by the segment
                        // count before it is added.
                        for (int i = 0; i < result.segments.size(); i++) {
                            avgDist += (float) (result.segments.get(i).getCentroidGap() / result.segments.size());
                        }

                        if (avgDist == 0) {
                            Mat reduce = new Mat();
                            Core.reduce(result.mask, reduce, 1, Core.REDUCE_SUM, CvType.CV_32FC1);
                            Core.multiply(reduce, new Scalar(1 / 255f), reduce);
                        }

                        // The first segment's gap as a percent of fovX. A gap of 33.6 with fovX
                        // 168.0 gives 20, which falls in the hold-steady band.
                        double singleGap = result.segments.get(0).getCentroidGap() * 100 / fovX;

                        Log.d("FINGER", "Finger :::: single finger   : " + avgDist);
                        Log.d("FINGER", "Finger ::::     roi width   : " + fovX);
                        Log.d("FINGER", "Finger :::: single finger % : " + singleGap);

                        // Used only as a divisor in the debug text. With rect.width 70 and a
                        // bounding width of 200, it is 0.7 * 200 = 140.
                        double roiInPercent = (rect.width / 100f) * result.boundingRect.width;
                        // A zero gap means no usable finger spacing. The text turns red, no
                        // guidance flag is set, and the average is left unchanged.
                        if (singleGap == 0) {
                            fontColor = Color.RED;
                        } else {
                            // With a count of 5, frames 1 to 5 each add gap / 5. On frame 6 the
                            // five-frame sum moves to displayedAverage, the counter resets to 1,
                            // and the accumulator restarts with that frame's gap / 5. The raw gap
                            // is averaged here, not the percent.
                            if (sampleCount == fingerCountForAverage) {
                                displayedAverage = averageAccumulator;
                                sampleCount = 1;
                                averageAccumulator = (double) result.segments.get(0).getCentroidGap() / fingerCountForAverage;
                            } else {
                                sampleCount++;
                                averageAccumulator = averageAccumulator + (double) result.segments.get(0).getCentroidGap() / fingerCountForAverage;
                            }
                            currentPercent = singleGap;
                            fontColor = Color.YELLOW;

                            // Bands on the gap percent: below 10 is a move-closer error, 10 to
                            // under 17 a too-far warning, 17 to 22 hold steady, and above 22 a
                            // move-away error. Outside 17 to 22 the score is zeroed, so the frame
                            // cannot be submitted.
                            if (singleGap < 10) {
                                info = String.format("Move closer %1.2f", (avgDist / roiInPercent));
                                guidanceState.moveCloserError = true;
                                score = 0;
                            } else if (singleGap >= 10 && singleGap < 17) {
                                info = String.format("Move closer %1.2f", (avgDist / roiInPercent));
                                guidanceState.tooFar = true;
                                score = 0;
                            } else if (singleGap >= 17 && singleGap <= 22) {
                                fontColor = Color.GREEN;
                                info = String.format(" %1.2f", (avgDist / roiInPercent));
                                guidanceState.holdSteady = true;
                            } else if (singleGap > 22) {
                                info = String.format("Move away %1.2f", (avgDist / roiInPercent));
                                guidanceState.moveAwayError = true;
                                score = 0;
                            } else {
                                fontColor = Color.RED;
                            }
                        }

                        // Builds a 50x50 RGB thumbnail of the detector mask for the debug image
                        // view.
                        Imgproc.cvtColor(result.mask, maskPreview, Imgproc.COLOR_GRAY2RGB);
                        Imgproc.resize(maskPreview, maskPreview, new Size(50.0D, 50.0D));
                        Log.d("Finger", "Detected in " + ((System.currentTimeMillis() - analysisStart)));
                        // Only frames in the hold-steady band whose score beats the threshold
                        // reach the focus thread, together with the full-size frame. Any other
                        // result is reset and its frame released.
                        if (score * 100 > fingerLengthThreshold) {
                            guidanceState.holdSteady = true;
                            captureThread.submit(result, copy);
                            info = "Lookin' Good " + (avgDist / roiInPercent);
                            fontColor = Color.GREEN;
                        } else {
                            result.reset();
                            ImageUtils2.releaseMat(copy);
                        }
                        // Final copies are needed because the anonymous Runnable can only capture
                        // effectively final locals.
                        final FingerDetector boxRef = result;
                        final boolean foundSignal = found;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The overlay draws the detection over the hand guide on the UI
                                // thread. foundSignal reflects the raw score.
                                customView.setHandData(boxRef, handRect, foundSignal);
                                System.gc();
                            }
                        });

                        scaledBitmap = CommonUtils.matToBitmap_ARGB_8888(maskPreview);
                        ImageUtils2.releaseMat(maskPreview);
                    }
                } catch (Exception e) {
                    Log.d("Finger", "FingerDetectionActivity.processFrame" + e);
                    info = "EXCEPTION";
                    fontColor = Color.RED;
                }
            }

            if (copy != null) {
                ImageUtils2.releaseMat(copy);
            }
            ImageUtils2.releaseMat(halfSize);
            System.gc();

            // Checked again because onFocusFrame may have stopped processing while this frame was
            // analyzed. Without the check, a late frame would overwrite the snapping text and the
            // header.
            if (isProcessing() == false) {
                return;
            }

            showDebugFrame(info, fontColor, scaledBitmap);
            updateOverlay(guidanceState);
        }
    }

    private void refreshMarkers() {
        fingerMarkers.clear();
        // Rebuilds the marker list from the detector's current enable flags; entries for disabled
        // fingers stay null.
        for (Boolean condition : detector.enabledFingers) {
            fingerMarkers.add(condition ? new HandSegment() : null);
        }
    }

    private void loadLabels() {
        // Each label uses the SDK's value when it is non-blank and otherwise falls back to the
        // bundled string resource.
        moveCloserLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_closer")) ? ImageProcessingSDK.getLabelForKey("move_closer") : getString(R.string.move_closer);
        moveAwayLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_away")) ? ImageProcessingSDK.getLabelForKey("move_away") : getString(R.string.move_away);
        incorrectHandLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("incorrect_hand")) ? ImageProcessingSDK.getLabelForKey("incorrect_hand") : getString(R.string.incorrect_hand);
        holdSteadyLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("hold_steady")) ? ImageProcessingSDK.getLabelForKey("hold_steady") : getString(R.string.hold_steady);
        capturingLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_detail")) ? ImageProcessingSDK.getLabelForKey("capturing_detail") : getString(R.string.capturing_detail);
        fingerTooCloseLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_close")) ? ImageProcessingSDK.getLabelForKey("finger_too_close") : getString(R.string.finger_too_close);
        fingerTooFarLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_far")) ? ImageProcessingSDK.getLabelForKey("finger_too_far") : getString(R.string.finger_too_far);
    }

    private void restartCamera() {
        // Only builds the camera. Callers must call start() on the new instance themselves.
        fotoapparat = buildFotoapparat();
    }

    private void startCamera() {
        // Guards against a second start, for example from both onResume and the permission
        // callback, which would create duplicate threads.
        if (cameraRunning) {
            return;
        }
        // Recreates the capture folder that onPause deletes. The saved frames and finger images
        // are written below it.
        FileUtils.createDirectory(Constants.FOUR_FINGER_PATH);
        try {
            // A fresh detector and marker list are built each time the camera starts, from the
            // thresholds read in readBundle.
            detector = new FingerDetector(indexFingerMinThreshold, middleFingerMinThreshold, ringFingerMinThreshold, babyFingerMinThreshold, indexFingerThreshold, middleFingerThreshold, ringFingerThreshold, babyFingerThreshold, handSide);
            detector.setFingersToProcess(processIndexFinger, processMiddleFinger, processRingFinger, processBabyFinger);
            refreshMarkers();
            restartCamera();
            if (fotoapparat != null) {
                fotoapparat.start();
                if (zoomCamera != 0) {
                    fotoapparat.setZoom((float) (zoomCamera / 100D));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new focus-check thread is started for each camera start. The high-resolution processor
        // is only created here; onFocusFrame starts it after the photo is queued.
        captureThread = new FocusCheckThread(this);
        captureThread.start();
        frameSaver = new HighResProcessor(this);
        cameraRunning = true;
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.show();
                    // setContentView runs after show so the custom layout replaces the content the
                    // dialog sets up when it is first shown.
                    progressDialog.setContentView(R.layout.custom_progress_dialog);
                } catch (Exception e) {

                }
            }
        });
    }

    void initViews() {
        infoText = (TextView) findViewById(R.id.information);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        backButton = (ImageView) findViewById(R.id.back_button);
        debugMaskView = (ImageView) findViewById(R.id.detected_face);
        customView = (CustomView) findViewById(R.id.custom_view);
        Button button = (Button) findViewById(R.id.toggle_flash);

        headerText = (TextView) findViewById(R.id.fingerprint_header_message);
        headerStripe = (RelativeLayout) findViewById(R.id.fingerprint_header_stripe);
        closeFarImage = findViewById(R.id.close_far_imageview);

        fingerCloseText = (TextView) findViewById(R.id.finger_close_txtview);
        fingerFarText = (TextView) findViewById(R.id.finger_far_txtview);

        // The dialog has a transparent background and cannot be cancelled, so the user cannot
        // dismiss it while photos are processed.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Flips flashOn, stops the camera, then rebuilds the detector and camera so
        // buildFotoapparat applies the new flash selector.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flashOn) {
                    flashOn = false;
                } else {
                    flashOn = true;
                }
                try {
                    if (fotoapparat != null)
                        fotoapparat.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {

                    detector = new FingerDetector(indexFingerThreshold, middleFingerThreshold, ringFingerThreshold, babyFingerThreshold, indexFingerThreshold, middleFingerThreshold, ringFingerThreshold, babyFingerThreshold, handSide);
                    detector.setFingersToProcess(processIndexFinger, processMiddleFinger, processRingFinger, processBabyFinger);
                    restartCamera();
                    if (fotoapparat != null) {
                        fotoapparat.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCapture();
            }
        });

        // The info text, mask preview and flash button are shown only in SDK debug mode.
        if (ImageProcessingSDK.isEnableDebug()) {
            infoText.setVisibility(View.VISIBLE);
            debugMaskView.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
            debugMaskView.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }

        // Percent values as Rect(x, y, width, height). Fewer segments give a narrower vertical
        // band: y 40 and height 60 for one finger, y 30 and height 70 for two, y 20 and height 90
        // otherwise. For the right hand, x moves from 0 to 20.
        if (captureLeftHand) {
            if (detector.segments.size() == 1) {
                handRect = new Rect(0, 40, 80, 60);
            } else if (detector.segments.size() == 2) {
                handRect = new Rect(0, 30, 80, 70);
            } else {
                handRect = new Rect(0, 20, 80, 90);
            }
        } else {
            if (detector.segments.size() == 1) {
                handRect = new Rect(20, 40, 20 + 80, 60);
            } else if (detector.segments.size() == 2) {
                handRect = new Rect(20, 30, 20 + 80, 70);
            } else {
                handRect = new Rect(20, 20, 20 + 80, 90);
            }
        }

        handRoiPercent = 70;
        customView.setLeftHand(captureLeftHand);
        customView.setHand(handRect);
        customView.setBottomMaskPercentage(15.0);
        backButton.setImageDrawable(ContextCompat.getDrawable(FingerDetectionActivity.this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);
        // Alpha from 0 to 1 is scaled to 0 to 255, so 1.0 becomes 255 and 0.5 becomes 127.
        customView.fillPaint.setColor(Color.parseColor("#" + backgroundColor));
        customView.fillPaint.setAlpha((int) (255 * backgroundAlpha));
        redColor = Color.parseColor("#FF0000");
        greenColor = Color.parseColor("#04d86e");
        orangeColor = Color.parseColor("#ff7f00");

        // The shorter label is padded with spaces to the longer one's length, the far label on the
        // right and the close label on the left. With labels of 9 and 7 characters, the far label
        // gets two trailing spaces.
        if (fingerTooCloseLabel.length() > fingerTooFarLabel.length()) {
            fingerTooFarLabel = StringUtils.rightPad(fingerTooFarLabel, fingerTooCloseLabel.length());
        } else {
            fingerTooCloseLabel = StringUtils.leftPad(fingerTooCloseLabel, fingerTooFarLabel.length());
        }

        fingerCloseText.setText(fingerTooCloseLabel);
        fingerFarText.setText(fingerTooFarLabel);
        fingerCloseText.setTextColor(Color.parseColor("#FFFFFF"));
        fingerFarText.setTextColor(Color.parseColor("#FFFFFF"));
    }

    private Fotoapparat buildFotoapparat() {
        // The two builders differ only in the flash selector: torch when available, otherwise off.
        // Focus prefers continuous video, then auto, then fixed. Every build attaches a new
        // FrameAnalyzer.
        if (flashOn) {
            return Fotoapparat
                    .with(this)
                    .into(cameraView)
                    .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
                    .lensPosition(LensPositionSelectorsKt.back())
                    .focusMode(SelectorsKt.firstAvailable(
                            FocusModeSelectorsKt.continuousFocusVideo(),
                            FocusModeSelectorsKt.autoFocus(),
                            FocusModeSelectorsKt.fixed()
                    ))
                    .flash(SelectorsKt.firstAvailable(
                            FlashSelectorsKt.torch(),
                            FlashSelectorsKt.off()
                    ))
                    .sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                    .frameProcessor(new FrameAnalyzer())
                    .logger(LoggersKt.loggers(
                            LoggersKt.logcat(),
                            LoggersKt.fileLogger(this))
                    )
                    .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                    .cameraErrorCallback(new CameraErrorListener() {
                        @Override
                        public void onError(@NonNull CameraException e) {
                            Toast.makeText(FingerDetectionActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .build();
        } else {
            // Same camera setup as above, with the flash selector limited to off.
            return Fotoapparat
                    .with(this)
                    .into(cameraView)
                    .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
                    .lensPosition(LensPositionSelectorsKt.back())
                    .focusMode(SelectorsKt.firstAvailable(
                            FocusModeSelectorsKt.continuousFocusVideo(),
                            FocusModeSelectorsKt.autoFocus(),
                            FocusModeSelectorsKt.fixed()
                    ))
                    .flash(SelectorsKt.firstAvailable(
                            FlashSelectorsKt.off()
                    ))
                    .sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                    .frameProcessor(new FrameAnalyzer())
                    .logger(LoggersKt.loggers(
                            LoggersKt.logcat(),
                            LoggersKt.fileLogger(this))
                    )
                    .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                    .cameraErrorCallback(new CameraErrorListener() {
                        @Override
                        public void onError(@NonNull CameraException e) {
                            Toast.makeText(FingerDetectionActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .build();
        }
    }

    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null || progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void readBundle(Intent intent) {
        // Each option is read in its own try block, so a malformed value leaves only that field at
        // its default. Numbers arrive as strings and are parsed, and a missing key returns the
        // field's current value.
        Bundle extra = intent.getBundleExtra("FINGER_CAPTURE_BUNDLE");
        try {
            indexFingerMinThreshold = Integer.parseInt(extra.getString("indexFingerMinThreshold", "" + indexFingerMinThreshold));
        } catch (Exception e) {
        }

        try {
            middleFingerMinThreshold = Integer.parseInt(extra.getString("middleFingerMinThreshold", "" + middleFingerMinThreshold));
        } catch (Exception e) {
        }
        try {
            ringFingerMinThreshold = Integer.parseInt(extra.getString("ringFingerMinThreshold", "" + ringFingerMinThreshold));
        } catch (Exception e) {
        }
        try {
            babyFingerMinThreshold = Integer.parseInt(extra.getString("babyFingerMinThreshold", "" + babyFingerMinThreshold));
        } catch (Exception e) {
        }
        try {
            indexFingerThreshold = Integer.parseInt(extra.getString("indexFingerThreshold", "" + indexFingerThreshold));
        } catch (Exception e) {
        }
        try {
            middleFingerThreshold = Integer.parseInt(extra.getString("middleFingerThreshold", "" + middleFingerThreshold));
        } catch (Exception e) {
        }
        try {
            ringFingerThreshold = Integer.parseInt(extra.getString("ringFingerThreshold", "" + ringFingerThreshold));
        } catch (Exception e) {
        }
        try {
            babyFingerThreshold = Integer.parseInt(extra.getString("babyFingerThreshold", "" + babyFingerThreshold));
        } catch (Exception e) {
        }
        try {
            saveImageWidth = Integer.parseInt(extra.getString("saveImageWidth", "" + saveImageWidth));
        } catch (Exception e) {
        }
        try {
            aggressivenessFactor = Float.parseFloat(extra.getString("aggressivenessFactor", "" + aggressivenessFactor));
        } catch (Exception e) {
        }

        try {
            zoomCamera = Integer.parseInt(extra.getString("zoomCamera", "" + zoomCamera));
        } catch (Exception e) {
        }

        try {
            ridgeWidth = Integer.parseInt(extra.getString("ridgeWidth", "" + ridgeWidth));
            // Updated only when ridgeWidth parses, so the two stay consistent: "60" gives 6.0.
            ridgeScale = (ridgeWidth / 10f);
        } catch (Exception e) {
        }
        try {
            fingerLengthThreshold = Integer.parseInt(extra.getString("fingerLengthThreshold", "" + fingerLengthThreshold));
        } catch (Exception e) {
        }
        try {
            sharpThreshold = Integer.parseInt(extra.getString("sharpThreshold", "" + sharpThreshold));
        } catch (Exception e) {
        }

        try {
            // Finger flags and hand options are read as booleans, not as strings.
            processIndexFinger = extra.getBoolean("PROCESS_INDEX_FINGER", processIndexFinger);
        } catch (Exception e) {
        }
        try {
            processMiddleFinger = extra.getBoolean("PROCESS_MIDDLE_FINGER", processMiddleFinger);
        } catch (Exception e) {
        }
        try {
            processRingFinger = extra.getBoolean("PROCESS_RING_FINGER", processRingFinger);
        } catch (Exception e) {
        }
        try {
            processBabyFinger = extra.getBoolean("PROCESS_BABY_FINGER", processBabyFinger);
        } catch (Exception e) {
        }
        try {
            processCapturedFinger = extra.getBoolean("PROCESS_CAPTURED_FINGER", processCapturedFinger);
        } catch (Exception e) {
        }
        try {
            initialFrameHeight = Integer.parseInt(extra.getString("INITIAL_FRAME_HEIGHT", "" + initialFrameHeight));
        } catch (Exception e) {
        }

        try {
            captureLeftHand = extra.getBoolean("captureLeftHand", captureLeftHand);
        } catch (Exception e) {
        }
        try {
            maskUnwantedPart = extra.getBoolean("maskUnwantedPart", maskUnwantedPart);
        } catch (Exception e) {
        }


        try {
            // The bundle key is fingerCountForAverageThreshold, not the field's name.
            fingerCountForAverage = Integer.parseInt(extra.getString("fingerCountForAverageThreshold", "" + fingerCountForAverage));
        } catch (Exception e) {
        }
        // Colours and alphas are read directly, outside any try block.
        backgroundColor = extra.getString("BACKGROUND_COLOR", backgroundColor);
        backgroundAlpha = extra.getFloat("BACKGROUND_COLOR_ALPHA", backgroundAlpha);
        backButtonColor = extra.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extra.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);


        // A finger that is not processed gets both of its thresholds set to 0 before any detector
        // is built.
        if (!processIndexFinger) {
            indexFingerMinThreshold = 0;
            indexFingerThreshold = 0;
        }

        if (!processMiddleFinger) {
            middleFingerMinThreshold = 0;
            middleFingerThreshold = 0;
        }

        if (!processRingFinger) {
            ringFingerMinThreshold = 0;
            ringFingerThreshold = 0;
        }

        if (!processBabyFinger) {
            babyFingerMinThreshold = 0;
            babyFingerThreshold = 0;
        }

        // Every detector built later receives this hand side.
        handSide = captureLeftHand ? FingerDetector.HandSide.Left : FingerDetector.HandSide.Right;

    }

    private void showDebugFrame(final String text, final int color, final Bitmap bitmap) {
        // The bitmap can be null when no analysis happened. setImageBitmap then clears the mask
        // preview.
        if (ImageProcessingSDK.isEnableDebug()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoText.setTextColor(color);
                    infoText.setText(text);
                    debugMaskView.setImageBitmap(bitmap);
                }
            });
        }
    }

    private void updateOverlay(final GuidanceState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // overlayColor and handImageRes are fields, so a frame with no flag set keeps the
                // previous colour and hand image and shows an empty title. badHand changes only
                // the title and colour.
                String title = "";

                if (state.capturingDetail) {
                    title = capturingLabel;
                    overlayColor = greenColor;
                    handImageRes = R.drawable.hand_correct_position;
                } else if (state.badHand) {
                    title = incorrectHandLabel;
                    overlayColor = redColor;
                } else if (state.holdSteady) {
                    title = holdSteadyLabel;
                    overlayColor = greenColor;
                    handImageRes = R.drawable.hand_correct_position;
                } else if (state.moveAwayError) {
                    title = moveAwayLabel;
                    overlayColor = redColor;
                    handImageRes = R.drawable.hand_too_close;
                } else if (state.tooClose) {
                    title = moveAwayLabel;
                    overlayColor = orangeColor;
                    handImageRes = R.drawable.hand_close;
                } else if (state.moveCloserError) {
                    title = moveCloserLabel;
                    overlayColor = redColor;
                    handImageRes = R.drawable.hand_too_far;
                } else if (state.tooFar) {
                    title = moveCloserLabel;
                    overlayColor = orangeColor;
                    handImageRes = R.drawable.hand_far;
                }
                // In debug mode the header also shows the current gap percent and, on a second
                // line, the last completed block average.
                if (ImageProcessingSDK.isEnableDebug()) {
                    if (currentPercent > 0) {
                        title += " : " + String.format("%.2f", currentPercent);
                    }
                    if (displayedAverage > 0) {
                        title += "\n" + String.format("%.2f", displayedAverage);
                    }
                }
                headerText.setText(title);
                headerStripe.setBackgroundColor(overlayColor);
                closeFarImage.setImageResource(handImageRes);
            }
        });
    }

    /**
     * For each segment it writes a processed image and a raw image to disk. It stores the
     * processed image's Base64 under the finger code when that finger is enabled, then resets the
     * segment. It returns true on every path.
     */
    private boolean saveFingerImages(String tagWord, FingerDetector result) {
        Mat mat2 = new Mat();//resized mat
        FingerDetector finger = result;
        Mat m;
        boolean isLeftHand = finger.isLeftHand();
        for (int i = 0; i < finger.segments.size(); i++) {
            // The file name part is the detector's finger name, with the tag word appended after
            // an underscore when the tag is not empty.
            String selectedFinger = finger.fingerNames.get(i);
            if (!tagWord.isEmpty()) {
                selectedFinger += "_" + tagWord;
            }

            int fingerQuality = (int) finger.segments.get(i).quality;

            new Mat();
            // Empty processed images skip saving, resizing and the Base64 entry; only the raw copy
            // below is written.
            m = finger.segments.get(i).processImage(finger.segments.get(i).fingerImage, aggressivenessFactor);
            if (m.cols() * m.rows() > 0) {
                // Left-hand images are mirrored around the vertical axis (flip code 1) and
                // right-hand images around the horizontal axis (flip code 0).
                if (isLeftHand) {
                    Core.flip(m, m, 1);
                } else {
                    Core.flip(m, m, 0);
                }

                Size mSize = m.size();
                float aRatio = (float) (mSize.width / mSize.height);
                // Height becomes saveImageWidth and width follows the aspect ratio. A 300x600
                // image (width x height) has ratio 0.5 and becomes 225x450 at the default 450.
                Imgproc.resize(m, mat2, new Size(saveImageWidth * aRatio, saveImageWidth), 1, 1, Imgproc.INTER_NEAREST);
                Log.d("HW", "H : " + mat2.size().height + " W: " + mat2.size().width);
                saveMatAsPng(mat2, isLeftHand, selectedFinger, fingerQuality);

                boolean fingerEnabled;
                // The enable flag is found by matching the name: index, middle, ring and pinky map
                // to positions 0 to 3. Any other name counts as disabled.
                if (selectedFinger.contains("index")) {
                    fingerEnabled = finger.enabledFingers.get(0);
                } else if (selectedFinger.contains("middle")) {
                    fingerEnabled = finger.enabledFingers.get(1);
                } else if (selectedFinger.contains("ring")) {
                    fingerEnabled = finger.enabledFingers.get(2);
                } else {
                    fingerEnabled = selectedFinger.contains("pinky") && finger.enabledFingers.get(3);
                }
                if (fingerEnabled) {
                    // The code is built with the inverted left-hand flag, so a left-hand image
                    // maps to an L code.
                    capturedImages.put(fingerCodeFor(!finger.isLeftHand(), selectedFinger), ImageUtils2.encodeMatToBase64(mat2));
                }

                ImageUtils2.releaseMat(m);
                ImageUtils2.releaseMat(mat2);
            }

            // The fingerImage is saved a second time without processImage, flipped the same way,
            // into the output folder chosen by its channel count.
            mat2 = finger.segments.get(i).fingerImage.clone();
            if (isLeftHand) {
                Core.flip(mat2, mat2, 1);
            } else {
                Core.flip(mat2, mat2, 0);
            }

            saveMatAsPng(mat2, isLeftHand, selectedFinger, fingerQuality);

            ImageUtils2.releaseMat(mat2);
            Log.d("Finger", "FingerDetectionActivity.resizeAndSave: clearing finger");
            // Resetting frees the segment's data after both images are written.
            finger.segments.get(i).reset();
        }
        return true;
    }

    private String savePhoto(String tagWord, String tagNumber) {
        // Full photos go to the frames subfolder. If the folder cannot be made, the method returns
        // an empty string and takes no photo.
        File directory = new File(Constants.FOUR_FINGER_PATH + "/frames");

        boolean created = true;
        if (!directory.exists()) {
            created = directory.mkdirs();
        }

        String savedFileName = "";
        if (created) {

            final boolean[] lock = {true};
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The camera request is made on the UI thread. The calling thread polls the
                    // flag every 500 ms until the request has been issued.
                    pendingPhoto = fotoapparat.takePicture();
                    pendingPhoto.toBitmap();
                    lock[0] = false;
                }
            });

            // Wait until the picture has been requested on the UI thread
            while (lock[0]) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The pattern starts with a quoted underscore. Tag left and number 0 give
            // unknown_left_<yyyyMMddHHmmss>_0.png.
            String timeStamp = new SimpleDateFormat("'_'yyyyMMddHHmmss").format(new Date());
            if (!tagNumber.isEmpty()) {
                timeStamp += "_" + tagNumber;
            }
            String tmpFilePrefix = patientLabelPrefix + "_";
            if (!tagWord.isEmpty()) {
                tmpFilePrefix += tagWord;
            }
            savedFileName = tmpFilePrefix + timeStamp + ".png";
            File photo = new File(directory, savedFileName);
            savedFileName = photo.getAbsolutePath();
            try {
                // await() blocks the calling thread until the file is written. A failure is only
                // logged, and the path is still returned.
                pendingPhoto.saveToFile(photo).await();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Finger", e.getMessage());
            }
        }
        return savedFileName;
    }

    /**
     * Written on the UI thread inside savePhoto and read by the waiting thread once the poll loop
     * ends.
     */
    private PhotoResult pendingPhoto = null;


    /**
     * Single-channel Mats are converted to RGB in place, which changes the caller's Mat, and go to
     * fprints_binary. Others go to fprints_raw. The name is
     * prefix_hand_position_timestamp_quality.png.
     */
    private boolean saveMatAsPng(Mat mat, Boolean isLeftHand, String fingerPosition, int fingerQuality) {
        boolean saved = true;
        FileOutputStream out = null;
        String dirname = "/fprints_raw";
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_GRAY2RGB);
            dirname = "/fprints_binary";
        }
        Bitmap bitmap = CommonUtils.matToBitmap_ARGB_8888(mat);

        String hand = isLeftHand ? "left" : "right";
        String timeStamp = new SimpleDateFormat("'_'yyyyMMddHHmmss'_'").format(new Date());
        String filename = patientLabelPrefix + "_" + hand + "_" + fingerPosition + timeStamp + Integer.toString(fingerQuality) + ".png";
        File outputDir = new File(Constants.FOUR_FINGER_PATH + dirname);
        boolean created = true;
        if (!outputDir.exists()) {
            created = outputDir.mkdirs();
        }
        // Returns false when the folder cannot be made, the stream cannot be opened, or closing it
        // fails. A closed file is announced to the media scanner.
        if (created) {
            File image = new File(outputDir, filename);

            try {
                out = new FileOutputStream(image);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MyActivity", e.getMessage());
                if (out == null) {
                    saved = false;
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image)));
                        Log.d("MyActivity", "OK!!");
                    } catch (IOException e) {
                        Log.d("MyActivity", e.getMessage() + "Error");
                        e.printStackTrace();
                        saved = false;
                    }
                }
            }

        } else {
            saved = false;
        }
        // The bitmap is recycled on every path because it is only needed for compression.
        bitmap.recycle();
        return saved;
    }

    @Override
    public void onFocusFrame(FingerDetector finger) {
        // Analysis stops first so no further frames reach the focus thread during the photo.
        setProcessing(false);
        captureThread.stopCapture();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoText.setText("Snapping Photos ...");
            }
        });
        // The hand side becomes the tag word and the counter the tag number. The processor is told
        // -1 for a left hand and 1 for a right hand.
        String imagePath = savePhoto(finger.isLeftHand() ? "left" : "right", Integer.toString(captureCount++));
        frameSaver.enqueue(imagePath, finger.isLeftHand() ? -1 : 1);
        showProgress();
        // captureCount has just been incremented from at least 0, so this branch always runs: each
        // session takes exactly one photo and then processes it.
        if (captureCount >= 1) {
            fotoapparat.stop();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoText.setText("Processing Photos ...");
                    try {
                        // The join runs on the UI thread. The camera and capture-thread references
                        // are dropped before the high-resolution processor starts on the queued
                        // photo.
                        captureThread.join();
                        captureThread = null;
                        fotoapparat = null;
                        System.gc();
                        frameSaver.start();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onFocusResults(List results) {
        // Labels from the focus thread are handed to the overlay and redrawn on the UI thread.
        runOnUiThread(() -> {
            customView.labels = results;
            customView.invalidate();
        });

    }

    @Override
    public void onResult(FingerDetector finger, String tagWord) {
        // Called by the high-resolution processor with a finished detector; the tag word becomes
        // part of each file name.
        saveFingerImages(tagWord, finger);
    }

    @Override
    public void onProgress(int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        });
        // With a total of 1, the first progress report of 1 or more stops the processor, closes
        // the dialog and completes with SUCCESS.
        int total = 1;
        Log.d("Finger", value + "/" + total);
        if (value >= total) {
            Log.d("Finger", "Stopping: finish()");
            frameSaver.stopProcessing();
            dismissProgress();
            completeCapture();
        }
    }

    @Override
    public FingerDetector createResult() {
        // Builds a detector with the current thresholds, enable flags and hand side. Each analyzed
        // frame gets its own instance, and the listener interfaces can request one the same way.
        FingerDetector finger = new FingerDetector(indexFingerMinThreshold, middleFingerMinThreshold, ringFingerMinThreshold, babyFingerMinThreshold, indexFingerThreshold, middleFingerThreshold, ringFingerThreshold, babyFingerThreshold, handSide);
        finger.setFingersToProcess(processIndexFinger, processMiddleFinger, processRingFinger, processBabyFinger);
        return finger;
    }

    private String fingerCodeFor(boolean isRightHand, String fingerPosition) {
        // "_fr" is removed before matching. Names are checked for index, middle, ring and pinky in
        // that order, so "index_fr" on the right hand gives RIFINGER. A name with none of these
        // words gives an empty string.
        fingerPosition = fingerPosition.replace("_fr", "");

        String code = "";
        if (isRightHand) {
            if (fingerPosition.contains("index")) {
                code = "RIFINGER";
            } else if (fingerPosition.contains("middle")) {
                code = "RMFINGER";
            } else if (fingerPosition.contains("ring")) {
                code = "RRFINGER";
            } else if (fingerPosition.contains("pinky")) {
                code = "RLFINGER";
            }
        } else {
            if (fingerPosition.contains("index")) {
                code = "LIFINGER";
            } else if (fingerPosition.contains("middle")) {
                code = "LMFINGER";
            } else if (fingerPosition.contains("ring")) {
                code = "LRFINGER";
            } else if (fingerPosition.contains("pinky")) {
                code = "LLFINGER";
            }
        }
        return code;
    }

    public void finishCapture(final ResponseStatusCode status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success each captured image replaces any stored template under its finger
                // code. The map then goes to the SDK's image-processing listener, or to the cast
                // SDK response listener when that one is absent.
                if (ResponseStatusCode.SUCCESS == status) {
                    Recordable recordable;
                    String nextTagId;
                    Set<Map.Entry<String, String>> set = capturedImages.entrySet();
                    for (Map.Entry<String, String> m : set) {
                        nextTagId = m.getKey();
                        String dataString = m.getValue();
                        SessionStore.removeTemplates(nextTagId);
                        recordable = new Recordable(dataString, nextTagId, "0", "4F", "", RecordType.IMAGE);
                        SessionStore.addTemplate(nextTagId, recordable);
                    }
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(capturedImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(capturedImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {
                    // Every other status reports an empty map with that status to the same
                    // listener choice.
                    if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }

            }
        });
    }


}
