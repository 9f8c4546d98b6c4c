/*
 * Runs a live camera capture of one hand's fingers and returns each kept finger as a base64 JPEG
 * to the SDK listener. onCreate reads the intent extras, builds the FingerDetector, and bindViews
 * loads the encrypted detection model. Fotoapparat then streams preview frames to FrameHandler on
 * a background thread. Each frame becomes an OpenCV Mat and goes through detectFingers, then
 * evaluateHandPosition against the pixel mask rect, then isFingerFocused, while updateFeedback
 * shows guidance on the UI thread. After enough stable, focused frames, processCapturedImages
 * takes two full photos and keeps the sharpest crop per finger. It segments, resizes and encodes
 * each crop into resultImages, and notifyResult delivers them before the activity finishes.
 */
package com.fenmevia.fourFingCapture;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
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
import com.fenmevia.client.SDKHandler;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.belralor.com.ModelIds;
import com.belralor.com.ModelFileReader;
import com.belralor.com.FileUtils;
import com.belralor.com.Recordable;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.belralor.com.FingerprintModelNames;
import com.belralor.com.DeviceConfig;
import com.belralor.com.ImageUtils2;
import com.belralor.com.Detector;
import com.belralor.com.DebugLogger;
import com.belralor.com.RecordType;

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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Range;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The counters, captureStarted and maskRect are written from the camera frame thread, and every
 * view change is routed through runOnUiThread. The candidate list is indexed by position
 * everywhere, so index i must line up with detector.segments index i.
 */
public class FingerDetectionModelActivity extends Activity {

    /**
     * TensorFlow Lite detector built in bindViews. It expects 300x300 input, which is why
     * detectFingers resizes every frame to that size.
     */
    private Detector fingerDetectorModel;
    /**
     * Holds the encrypted model bytes, taken either from the downloaded model folder or from the
     * bundled one.
     */
    private ModelFileReader modelLoader;

    private static final String TAG = "FingerDetectionModel";

    /**
     * Hex colour strings without the leading '#'; bindViews adds it before calling
     * Color.parseColor.
     */
    private String backgroundColor = "FFAD36";
    private String backButtonColor = "FFAD36";
    private float backgroundAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private double debugValueOne;
    private double debugValueTwo;

    private CameraView cameraView;
    private Fotoapparat fotoapparat;
    private boolean cameraRunning;
    private CustomView customView;
    private ImageView backButton;

    /**
     * Pixel rectangle in frame coordinates. computeHandRect fills it from the first frame only, so
     * later frames are assumed to have the same size.
     */
    private Rect maskRect;
    /**
     * Not a real OpenCV rectangle: its x, y, width and height fields hold the left, top, right and
     * bottom edges of the overlay as percentages of the view.
     */
    private Rect handRect;
    private TextView infoText;
    private TextView headerMessage;
    private RelativeLayout headerStripe;
    private ImageView closeFarImage;
    private ImageView debugCropView;
    private TextView fingerCloseText;
    private TextView fingerFarText;
    private ProgressDialog progressDialog;

    /**
     * Per-finger minimum thresholds passed to the FingerDetector constructor. readExtras forces
     * them to 0 for fingers whose process flag is false.
     */
    private int indexMinThreshold = 0;
    private int middleMinThreshold = 0;
    private int ringMinThreshold = 0;
    private int babyMinThreshold = 0;

    /**
     * Per-finger thresholds, also passed to FingerDetector and zeroed by readExtras for
     * unprocessed fingers.
     */
    private int indexThreshold = 0;
    private int middleThreshold = 0;
    private int ringThreshold = 0;
    private int babyThreshold = 0;

    /**
     * Tell FingerDetector which fingers to process; they also decide which thresholds stay
     * non-zero.
     */
    private boolean processIndexFinger = true;
    private boolean processMiddleFinger = true;
    private boolean processRingFinger = true;
    private boolean processBabyFinger = true;

    /**
     * Tell FingerDetector which fingers to keep. detector.keepFlags is read back in
     * isFingerFocused and when choosing which crops go into resultImages.
     */
    private boolean keepIndexFinger = true;
    private boolean keepMiddleFinger = true;
    private boolean keepRingFinger = true;
    private boolean keepBabyFinger = true;
    private boolean captureLeftHand = true;

    private boolean maskUnwantedPart = false;
    private int handMaskPercentage;

    private FingerDetector.HandSide handSide = FingerDetector.HandSide.Left;
    protected boolean processCapturedFinger = true;
    protected int initialFrameHeight = 0;
    private int fingerLengthThreshold = 40;
    private int sharpThreshold = 20;
    private int fingerCountForAverage = 5;

    /**
     * Output size of each finger image. Crops are scaled to saveImageWidth and keep their aspect
     * ratio, and anything taller than saveImageHeight is cut to that height from the top.
     */
    private int saveImageWidth = 350;
    private int saveImageHeight = 500;

    /**
     * Passed to HandSegment.processImage for every finger crop.
     */
    private float aggressivenessFactor = 1.5f;

    /**
     * Zoom given in percent; startCamera divides it by 100 before passing it to Fotoapparat.
     */
    private int zoomCamera = 5;
    /**
     * A hand inside the band whose summed finger widths are below this percentage of the band
     * width is reported as slightly too far.
     */
    private int farPercentage = 60;
    /**
     * Lower cut-off than farPercentage; summed finger widths below this percentage of the band
     * width count as much too far.
     */
    private int tooFarPercentage = 50;

    public FingerDetector detector;

    /**
     * Maps finger keys from fingerCodeFor, such as RIFINGER, to base64 JPEG strings. It is filled
     * only in processCapturedImages and read in notifyResult.
     */
    private HashMap resultImages = new HashMap();

    private int handImageResource = R.drawable.hand_position_default;

    private int redColor;
    private int greenColor;
    private int orangeColor;
    private int stripeColor;
    private String capturingLabel;
    private String incorrectHandLabel;
    private String holdSteadyLabel;
    private String moveCloserLabel;
    private String moveAwayLabel;
    private String fingerTooCloseLabel;
    private String fingerTooFarLabel;
    /**
     * Set once the final capture begins, so FrameHandler ignores every later preview frame while
     * the photos are taken.
     */
    boolean captureStarted;
    /**
     * Counts frames that were both well placed and in focus. Capture starts once it has reached
     * 10, which is on the eleventh such frame.
     */
    private int stableFrameCount = 0;
    /**
     * Focus checks since fingers were last missing. The first 20 use the initial thresholds and
     * later ones use the final thresholds.
     */
    private int frameCount;
    /**
     * Passing checks in the final-threshold phase. It goes back to 0 on any failure.
     */
    private int minCheckCounter;

    /**
     * True only when the downloaded model, rather than the bundled one, was loaded in bindViews.
     */
    private static boolean fpModelReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before the detector is built, because the FingerDetector constructor and flag
        // setters take the thresholds, flags and hand side that readExtras fills in.
        readExtras(getIntent());

        // The detector is only created when OpenCV loads, and bindViews reads detector.segments,
        // so the rest of onCreate depends on this branch.
        if (OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV init");

            // Detector
            detector = new FingerDetector(indexMinThreshold, middleMinThreshold, ringMinThreshold, babyMinThreshold, indexThreshold, middleThreshold, ringThreshold, babyThreshold, handSide);
            detector.setFingersToProcess(processIndexFinger, processMiddleFinger, processRingFinger, processBabyFinger);
            detector.setKeepFlags(keepIndexFinger, keepMiddleFinger, keepRingFinger, keepBabyFinger);
        }

        setContentView(R.layout.finger_detection_layout);
        CommonUtils.markStartTime();
        // Labels must be loaded before bindViews, which pads the too-close and too-far labels to
        // equal length.
        loadLabels();
        bindViews();

        stableFrameCount = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraRunning = false;
        try {
            if (fotoapparat != null) {
                // Stopping can throw if the camera never started, for example while the permission
                // dialog is open. It is caught so onPause always goes on to delete the folder.
                fotoapparat.stop();
            }
        } catch (Exception e) {
            DebugLogger.log(TAG, "onPause exception: " + e.getMessage());
        }
        try {
            // Deletes the capture folder, including any saved frame photos, each time the activity
            // pauses. startCamera recreates it on resume.
            FileUtils.deleteFile(Constants.FOUR_FINGER_PATH);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 matches the request made in onResume. An empty grant array, which a
        // cancelled request gives, is ignored.
        if (requestCode == 0) {
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    // A refused camera permission ends the flow with PERMISSION_NOT_GRANTED and an
                    // empty result map.
                    notifyResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the permission already granted the camera starts at once. Otherwise startCamera
        // waits for onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
        }
    }

    private void cancelCapture() {
        // Reports an empty result map with OPERATION_CANCEL, then closes the activity.
        notifyResult(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    private void finishWithSuccess() {
        notifyResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    /**
     * Each label prefers the SDK's override for the key and falls back to the app string resource
     * when the override is blank.
     */
    private void loadLabels() {
        moveCloserLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_closer")) ? ImageProcessingSDK.getLabelForKey("move_closer") : getResources().getString(R.string.move_closer);
        moveAwayLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_away")) ? ImageProcessingSDK.getLabelForKey("move_away") : getResources().getString(R.string.move_away);
        incorrectHandLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("incorrect_hand")) ? ImageProcessingSDK.getLabelForKey("incorrect_hand") : getResources().getString(R.string.incorrect_hand);
        holdSteadyLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("hold_steady")) ? ImageProcessingSDK.getLabelForKey("hold_steady") : getResources().getString(R.string.hold_steady);
        capturingLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("capturing_detail")) ? ImageProcessingSDK.getLabelForKey("capturing_detail") : getResources().getString(R.string.capturing_detail);
        fingerTooCloseLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_close")) ? ImageProcessingSDK.getLabelForKey("finger_too_close") : getResources().getString(R.string.finger_too_close);
        fingerTooFarLabel = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_far")) ? ImageProcessingSDK.getLabelForKey("finger_too_far") : getResources().getString(R.string.finger_too_far);
    }

    /**
     * Builds a new Fotoapparat unless one was already started since the last pause, since onResume
     * runs after every pause. Any failure is only printed, which leaves the preview without a camera.
     */
    private void startCamera() {
        if (cameraRunning) {
            return;
        }
        FileUtils.createDirectory(Constants.FOUR_FINGER_PATH);
        try {
            initCamera();
            if (fotoapparat != null) {
                fotoapparat.start();
                cameraRunning = true;
                if (zoomCamera != 0) {
                    // Example: the default zoomCamera of 5 becomes 0.05. A value of 0 skips the
                    // call and leaves the camera's own zoom.
                    fotoapparat.setZoom((float) (zoomCamera / 100.0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCamera() {
        fotoapparat = buildFotoapparat();
    }

    private void showProgressDialog() {
        // The dialog may be requested from the camera frame thread, so showing it is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.show();
                    // The custom layout is set after show(), once the dialog window exists.
                    progressDialog.setContentView(R.layout.custom_progress_dialog);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Finds the views, sizes the hand overlay from the number of detector segments, styles the
     * header and selects the encrypted model. It also builds fingerDetectorModel, which
     * detectFingers needs before the first frame arrives.
     */
    void bindViews() {

        infoText = (TextView) findViewById(R.id.information);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        backButton = (ImageView) findViewById(R.id.back_button);
        debugCropView = (ImageView) findViewById(R.id.detected_face);
        customView = (CustomView) findViewById(R.id.custom_view);
        Button flashButton = (Button) findViewById(R.id.toggle_flash);
        headerMessage = (TextView) findViewById(R.id.fingerprint_header_message);
        headerStripe = (RelativeLayout) findViewById(R.id.fingerprint_header_stripe);
        closeFarImage = (ImageView) findViewById(R.id.close_far_imageview);
        fingerCloseText = (TextView) findViewById(R.id.finger_close_txtview);
        fingerFarText = (TextView) findViewById(R.id.finger_far_txtview);
        progressDialog = new ProgressDialog(this);
        // A transparent window, so only the custom progress layout is visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss the dialog while processCapturedImages is working.
        progressDialog.setCancelable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCapture();
            }
        });
        // In debug mode the info text and the detected-crop preview are shown.
        if (ImageProcessingSDK.isEnableDebug()) {
            infoText.setVisibility(View.VISIBLE);
            debugCropView.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
            debugCropView.setVisibility(View.GONE);
        }

        // The overlay is narrower for fewer segments; one finger gives a 40 to 60 percent vertical
        // band. The right hand uses the same rows but shifts the horizontal edges from 0..80 to
        // 20..100.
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
                handRect = new Rect(20, 40, 100, 60);
            } else if (detector.segments.size() == 2) {
                handRect = new Rect(20, 30, 100, 70);
            } else {
                handRect = new Rect(20, 20, 100, 90);
            }
        }
        handMaskPercentage = 70;

        customView.setLeftHand(captureLeftHand);
        customView.setHand(handRect);
        customView.setBottomMaskPercentage(15);

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        // backButtonColor is stored without '#', so it is added here before parsing.
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);
        customView.fillPaint.setColor(Color.parseColor("#" + backgroundColor));
        // backgroundAlpha is a fraction from 0 to 1; for example 0.5 becomes a paint alpha of 127.
        customView.fillPaint.setAlpha((int) (255 * backgroundAlpha));
        redColor = Color.parseColor("#FF0000");
        greenColor = Color.parseColor("#04d86e");
        orangeColor = Color.parseColor("#ff7f00");

        //Equalizing the length of small and large texts
        if (fingerTooCloseLabel.length() > fingerTooFarLabel.length()) {
            // Example: with a 10-character close label and a 6-character far label, the far label
            // gets 4 trailing spaces. Otherwise the close label gets leading spaces, so both views
            // have the same width.
            fingerTooFarLabel = StringUtils.rightPad(fingerTooFarLabel, fingerTooCloseLabel.length());
        } else {
            fingerTooCloseLabel = StringUtils.leftPad(fingerTooCloseLabel, fingerTooFarLabel.length());
        }

        fingerCloseText.setText(fingerTooCloseLabel);
        fingerFarText.setText(fingerTooFarLabel);
        fingerCloseText.setTextColor(Color.parseColor("#FFFFFF"));
        fingerFarText.setTextColor(Color.parseColor("#FFFFFF"));

        // The folder name joins a fixed prefix with the stored model id, so each downloaded model
        // id has its own folder.
        String modelPath = Constants.ENCRYPTED_FP_MODEL_PATH + "FPDetectionModel_" + SessionStore.getFpModelId(getApplicationContext()) + File.separator + Constants.ENCRYPTION_FP_MODAL_NAME;
        // The downloaded model is used only when the id, the key and the file are all present;
        // otherwise the bundled model path and its stored key are used.
        if (!StringHelper.isBlank(SessionStore.getFpModelId(this.getApplicationContext())) && !StringHelper.isBlank(SessionStore.getFpModelKey(this.getApplicationContext())) && FileUtils.fileExists(modelPath)) {
            modelLoader = new ModelFileReader(modelPath, SessionStore.getFpModelKey(this.getApplicationContext()), SessionStore.getFpModelId(this.getApplicationContext()));
            SDKHandler.setFPModelDownloaded(true);
            fpModelReady = true;
        } else {
            String tmpKey = SessionStore.loadPreferenceByKey(this.getApplicationContext(), ModelIds.FP_DETECTION_MODEL);
            modelLoader = new ModelFileReader(Constants.ENCRYPTED_FP_MODEL_PATH + "FPDetectionModel_UNIQUE_KEY_ID_7361_20230705112911" + File.separator + Constants.ENCRYPTION_FP_MODAL_NAME, tmpKey, "UNIQUE_KEY_ID_6592_20250211010347");

            fpModelReady = false;
        }
        try {
            // The 300 input size here must match the resize in detectFingers. An IOException is
            // printed and ends the capture as cancelled.
            fingerDetectorModel = FingerprintModelNames.createDetector(getAssets(), "detect_fingerprint.tflite",
                    "file:///android_asset/export_dict.txt", 300, true, modelLoader.getModel());

        } catch (IOException e) {
            e.printStackTrace();
            cancelCapture();
        }
    }

    private Fotoapparat buildFotoapparat() {
        // Uses the back lens at the highest resolution with a standard aspect ratio. Torch,
        // continuous video focus and JPEG quality 99 are used where the device supports them.
        // Every preview frame goes to FrameHandler.
        return Fotoapparat.with(this)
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
                .frameProcessor(new FrameHandler())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(), LoggersKt.fileLogger(this)
                ))
                .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(@NonNull CameraException e) {
                        // Camera errors are only shown as a toast; the capture goes on and is not
                        // cancelled.
                        Toast.makeText(FingerDetectionModelActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    private void showFingerRects(final List labels) {
        // CustomView is drawn on the UI thread, so the candidate list is handed over and redrawn
        // there.
        runOnUiThread(() -> {
            customView.labels = labels;
            customView.invalidate();
        });
    }

    /**
     * Finds finger candidates in a frame and returns them as FingerCandidate items. Each item
     * carries a focus score, the model confidence, a normalised box, an unrotated colour crop and
     * its pixel rect in src. Only boxes inside the on-screen band are returned. src itself is
     * never changed.
     */
    private List detectFingers(final Mat src) {
        List labels = new Vector();
        if (src != null) {

            // Works on a clone so that resizing and releasing never touch the caller's Mat.
            Mat mat = src.clone();
            Mat resizeImage = new Mat();
            Imgproc.resize(mat, resizeImage, new Size(300, 300));
            // The 90 degree clockwise turn lets the model see the frame upright. The box mapping
            // below undoes this rotation.
            Core.rotate(resizeImage, resizeImage, Core.ROTATE_90_CLOCKWISE);

            // The detector is given a 0.3 minimum, and the loop below checks the same cut-off
            // again.
            List<Detector.Detection> results = fingerDetectorModel.detect(resizeImage, 0.3f);
            boolean success = false;
            for (Detector.Detection result : results) {
                if (result.getConfidence() > 0.3) {
                    RectF box = result.getBox();
                    // Scale factors from the 300x300 model space back to src. Rows are paired with
                    // the box's x values and columns with its y values because of the rotation.
                    float heightRatio = (mat.rows() * 1f) / (300 * 1f);
                    float widthRatio = (mat.cols() * 1f) / (300 * 1f);

                    // Example with src of 1280 columns by 720 rows and a box left 50, right 200,
                    // top 100, bottom 130. top becomes 426 and bottom 554, as columns. left
                    // becomes 720 - 120 = 600 and right 720 - 480 = 240, as rows.
                    int top = (int) (result.getBox().top * widthRatio);
                    int left = (mat.rows() - (int) (result.getBox().left * heightRatio));
                    int bottom = (int) (result.getBox().bottom * widthRatio);
                    int right = (mat.rows() - (int) (result.getBox().right * heightRatio));
                    Mat handImage = new Mat();
                    Mat clonedHandImage = null;
                    Rect rect = null;
                    // Keeps only boxes whose row span beats their column span by more than 10
                    // pixels. In the example, 360 - 128 = 232 passes.
                    if ((left - right) - (bottom - top) > 10) {
                        try {
                            // Rect in src coordinates: x is the first column, y the first row. The
                            // example gives (426, 240, 128, 360).
                            rect = new Rect(top, right, bottom - top, left - right);

                            Range rowRange = new Range(right, left);
                            Range colRange = new Range(top, bottom);
                            // A crop is taken only when both ranges lie inside src. Otherwise
                            // handImage stays empty and the box is skipped below, although success
                            // is still set.
                            if (rowRange.start >= 0 && rowRange.start <= rowRange.end && rowRange.end <= mat.rows() &&
                                    colRange.start >= 0 && colRange.start <= colRange.end && colRange.end <= mat.cols()) {
                                handImage = new Mat(mat, rowRange, colRange);
                                // The candidate keeps an unrotated copy of the crop. The rotated,
                                // colour-swapped handImage is used only to measure focus and is
                                // then released.
                                clonedHandImage = handImage.clone();
                                Core.rotate(handImage, handImage, Core.ROTATE_90_CLOCKWISE);
                                Imgproc.cvtColor(handImage, handImage, Imgproc.COLOR_BGR2RGB);
                            }
                            success = true;
                        } catch (CvException e) {
                            e.printStackTrace();
                            success = true;
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = true;
                            continue;
                        }
                    }
                    if (success && !handImage.empty()) {
                        // Box scaled to 0..1 in model space, the form CustomView.toViewRect
                        // expects.
                        RectF rectangle = new RectF((box.left * 1f) / (300 * 1f), (box.top * 1f) / (300 * 1f), (box.right * 1f) / (300 * 1f), (box.bottom * 1f) / (300 * 1f));
                        double focus = FocusCheckThread.measureFocus(handImage);
                        handImage.release();

                        RectF viewRect = customView.toViewRect(rectangle);

                        // Drops candidates whose on-screen box leaves CustomView.bandRect, so
                        // fingers outside the guide band never count towards the segment total.
                        if (CustomView.bandRect.contains(viewRect) && clonedHandImage != null && rect != null) {
                            labels.add(new FingerCandidate(String.format("%.2f", focus) + ", " + result.getConfidence(), result.getConfidence(), focus, rectangle, clonedHandImage, rect));
                        }
                    }
                }
            }

            // The overlay is redrawn only when at least one box passed the shape test, even if
            // none were kept.
            if (success) {
                showFingerRects(labels);
            }

            resizeImage.release();
            mat.release();
        }

        // The order set by this sort is what the callers index by, matching label i against
        // segment i.
        Collections.sort(labels, new LabelBox.FocusComparator());
        return labels;
    }

    /**
     * Reads capture options from the FINGER_CAPTURE_BUNDLE extra. Numbers arrive as strings and
     * are parsed. A missing key, an unparsable value or a missing bundle inside a try keeps the
     * field's default.
     */
    private void readExtras(Intent intent) {
        Bundle fingerCaptureBundle = intent.getBundleExtra("FINGER_CAPTURE_BUNDLE");
        String indexFingerMinThreshold = null, middleFingerMinThreshold = null, ringFingerMinThreshold = null, babyFingerMinThreshold = null;
        String indexFingerThreshold = null, middleFingerThreshold = null, ringFingerThreshold = null, babyFingerThreshold = null;

        try {
            // The current value is passed as the string default, so a missing key parses back to
            // the same value.
            indexFingerMinThreshold = fingerCaptureBundle.getString("indexFingerMinThreshold", "" + indexMinThreshold);
            indexMinThreshold = Integer.parseInt(indexFingerMinThreshold);
        } catch (Exception e) {
        }
        try {
            middleFingerMinThreshold = fingerCaptureBundle.getString("middleFingerMinThreshold", "" + middleMinThreshold);
            middleMinThreshold = Integer.parseInt(middleFingerMinThreshold);
        } catch (Exception e) {
        }
        try {
            ringFingerMinThreshold = fingerCaptureBundle.getString("ringFingerMinThreshold", "" + ringMinThreshold);
            ringMinThreshold = Integer.parseInt(ringFingerMinThreshold);
        } catch (Exception e) {
        }
        try {
            babyFingerMinThreshold = fingerCaptureBundle.getString("babyFingerMinThreshold", "" + babyMinThreshold);
            babyMinThreshold = Integer.parseInt(babyFingerMinThreshold);
        } catch (Exception e) {
        }


        try {
            indexFingerThreshold = fingerCaptureBundle.getString("indexFingerThreshold", "" + indexThreshold);
            indexThreshold = Integer.parseInt(indexFingerThreshold);
        } catch (Exception e) {
        }
        try {
            middleFingerThreshold = fingerCaptureBundle.getString("middleFingerThreshold", "" + middleThreshold);
            middleThreshold = Integer.parseInt(middleFingerThreshold);
        } catch (Exception e) {
        }
        try {
            ringFingerThreshold = fingerCaptureBundle.getString("ringFingerThreshold", "" + ringThreshold);
            ringThreshold = Integer.parseInt(ringFingerThreshold);
        } catch (Exception e) {
        }
        try {
            babyFingerThreshold = fingerCaptureBundle.getString("babyFingerThreshold", "" + babyThreshold);
            babyThreshold = Integer.parseInt(babyFingerThreshold);
        } catch (Exception e) {
        }
        try {
            String saveImageWidthStr = fingerCaptureBundle.getString("saveImageWidth", "" + saveImageWidth);
            saveImageWidth = Integer.parseInt(saveImageWidthStr);
        } catch (Exception e) {
        }
        try {
            String aggressivenessFactorStr = fingerCaptureBundle.getString("aggressivenessFactor", "" + aggressivenessFactor);
            aggressivenessFactor = Float.parseFloat(aggressivenessFactorStr);
        } catch (Exception e) {
        }
        try {
            String zoomCameraStr = fingerCaptureBundle.getString("zoomCamera", "" + zoomCamera);
            zoomCamera = Integer.parseInt(zoomCameraStr);
        } catch (Exception e) {
        }
        try {
            String farPercentageStr = fingerCaptureBundle.getString("farPercentage", "" + farPercentage);
            farPercentage = Integer.parseInt(farPercentageStr);
        } catch (Exception e) {
        }
        try {
            String tooFarPercentageStr = fingerCaptureBundle.getString("tooFarPercentage", "" + tooFarPercentage);
            tooFarPercentage = Integer.parseInt(tooFarPercentageStr);
        } catch (Exception e) {
        }
        try {
            String fingerLengthThresholdStr = fingerCaptureBundle.getString("fingerLengthThreshold", "" + fingerLengthThreshold);
            fingerLengthThreshold = Integer.parseInt(fingerLengthThresholdStr);
        } catch (Exception e) {
        }
        try {
            String sharpThresholdStr = fingerCaptureBundle.getString("sharpThreshold", "" + sharpThreshold);
            sharpThreshold = Integer.parseInt(sharpThresholdStr);
        } catch (Exception e) {
        }
        try {
            // Boolean options are read directly and default to the field's current value.
            processIndexFinger = fingerCaptureBundle.getBoolean("PROCESS_INDEX_FINGER", processIndexFinger);
        } catch (Exception e) {
        }
        try {
            processMiddleFinger = fingerCaptureBundle.getBoolean("PROCESS_MIDDLE_FINGER", processMiddleFinger);
        } catch (Exception e) {
        }
        try {
            processRingFinger = fingerCaptureBundle.getBoolean("PROCESS_RING_FINGER", processRingFinger);
        } catch (Exception e) {
        }
        try {
            processBabyFinger = fingerCaptureBundle.getBoolean("PROCESS_BABY_FINGER", processBabyFinger);
        } catch (Exception e) {
        }
        try {
            keepIndexFinger = fingerCaptureBundle.getBoolean("KEEP_INDEX_FINGER", keepIndexFinger);
        } catch (Exception e) {
        }
        try {
            keepMiddleFinger = fingerCaptureBundle.getBoolean("KEEP_MIDDLE_FINGER", keepMiddleFinger);
        } catch (Exception e) {
        }
        try {
            keepRingFinger = fingerCaptureBundle.getBoolean("KEEP_RING_FINGER", keepRingFinger);
        } catch (Exception e) {
        }
        try {
            keepBabyFinger = fingerCaptureBundle.getBoolean("KEEP_BABY_FINGER", keepBabyFinger);
        } catch (Exception e) {
        }
        try {
            processCapturedFinger = fingerCaptureBundle.getBoolean("PROCESS_CAPTURED_FINGER", processCapturedFinger);
        } catch (Exception e) {
        }
        try {
            String heightInitialFrame = fingerCaptureBundle.getString("INITIAL_FRAME_HEIGHT", "" + initialFrameHeight);
            initialFrameHeight = Integer.parseInt(heightInitialFrame);
        } catch (Exception e) {
        }
        try {
            captureLeftHand = fingerCaptureBundle.getBoolean("captureLeftHand", captureLeftHand);
        } catch (Exception e) {
        }
        try {
            maskUnwantedPart = fingerCaptureBundle.getBoolean("maskUnwantedPart", maskUnwantedPart);
        } catch (Exception e) {
        }

        try {
            fingerCountForAverage = Integer.parseInt(fingerCaptureBundle.getString("fingerCountForAverageThreshold", "" + fingerCountForAverage));
        } catch (Exception e) {
        }

        // Colour and alpha values are read outside the try blocks, unlike the options above.
        backgroundColor = fingerCaptureBundle.getString("BACKGROUND_COLOR", backgroundColor);
        backgroundAlpha = fingerCaptureBundle.getFloat("BACKGROUND_COLOR_ALPHA", backgroundAlpha);
        backButtonColor = fingerCaptureBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = fingerCaptureBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        // A finger that is not processed gets both thresholds set to 0 before the detector is
        // built.
        if (!processIndexFinger) {
            indexMinThreshold = 0;
            indexThreshold = 0;
        }

        if (!processMiddleFinger) {
            middleMinThreshold = 0;
            middleThreshold = 0;
        }

        if (!processRingFinger) {
            ringMinThreshold = 0;
            ringThreshold = 0;
        }

        if (!processBabyFinger) {
            babyMinThreshold = 0;
            babyThreshold = 0;
        }


        // The hand side passed to FingerDetector follows the captureLeftHand option.
        handSide = captureLeftHand ? FingerDetector.HandSide.Left : FingerDetector.HandSide.Right;
    }

    /**
     * Returns true only when the list has one candidate per segment and every kept finger's focus
     * reaches its threshold. It returns false at once on the first kept finger that falls short.
     */
    private boolean isFingerFocused(List labels) {
        // A partial set of fingers never counts as focused, and frameCount does not advance for
        // it.
        if (labels == null || labels.size() == 0 || labels.size() != detector.segments.size()) {
            return false;
        }

        boolean focused = false;
        frameCount++;
        for (int i = 0; i < detector.segments.size(); i++) {
            if (detector.keepFlags.get(i)) {
                // For the first 20 calls since FrameHandler last reset frameCount, the initial
                // focus thresholds apply.
                if (frameCount <= 20) {
                    if (detector.initialFocusThresholds.get(i) > ((FingerCandidate) labels.get(i)).focus) {
                        return false;
                    }
                } else {
                    // After 20 calls the final thresholds apply. Any miss resets minCheckCounter,
                    // so the fingers must keep passing across frames.
                    if (detector.finalFocusThresholds.get(i) > ((FingerCandidate) labels.get(i)).focus) {
                        minCheckCounter = 0;
                        return false;
                    } else {
                        // The counter rises once per kept finger that passes and is not reset on
                        // success. Example with four kept fingers: the first four frames each
                        // return false on their first finger, then the fifth returns true.
                        if (++minCheckCounter < 5) {
                            Log.d(TAG, "Finger focus: min check counter " + minCheckCounter);
                            return false;
                        }
                    }
                }
                // Set only by a kept finger that passed, so a result with no kept fingers stays
                // false.
                focused = true;
            }
        }

        for (int i = 0; i < detector.segments.size(); i++) {
            Log.d(TAG, "Finger focus: " + ((FingerCandidate) labels.get(i)).focus);
        }

        if (focused) {
            return true;
        }

        return false;
    }

    private void hideProgressDialog() {
        // The dialog is dismissed on the UI thread because processCapturedImages runs on the
        // camera frame thread.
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

    /**
     * Returns a fresh HandState, with handMissing cleared when there is at least one candidate.
     */
    private HandState checkFingersPresent(List labels) {
        HandState result = new HandState();
        if (labels != null && labels.size() > 0) {
            result.handMissing = false;
        }

        return result;
    }

    /**
     * Returns a HandState with exactly one position flag set when there is one candidate per
     * segment, or all flags false otherwise. The union box of the candidates is placed against
     * maskRect, and the summed finger widths are compared with the band width to judge distance.
     */
    private HandState evaluateHandPosition(List labels, Rect maskRect, Mat src) {
        HandState result = new HandState();

        if (labels == null || labels.size() == 0 ||
                labels.size() != detector.segments.size()) {
            return result;
        }

        int fingerWidth = 0;
        Rect roiRect = new Rect();
        // The union box starts from the first candidate and grows to cover every candidate.
        Rect rect = ((FingerCandidate) labels.get(0)).rect;
        double tlX = rect.tl().x;
        double tlY = rect.tl().y;
        double brX = rect.br().x;
        double brY = rect.br().y;
        for (Object ol : labels) {
            FingerCandidate label = (FingerCandidate) ol;
            // fingerWidth is the sum of the candidates' column spans, not the width of the union
            // box.
            fingerWidth += label.rect.width;
            if (tlX > label.rect.tl().x) tlX = label.rect.tl().x;
            if (tlY > label.rect.tl().y) tlY = label.rect.tl().y;

            if (brX < label.rect.br().x) brX = label.rect.br().x;
            if (brY < label.rect.br().y) brY = label.rect.br().y;
        }

        roiRect = new Rect((int) tlX, (int) tlY, (int) (brX - tlX), (int) (brY - tlY));
        Point pointTL = new Point(roiRect.tl().x, roiRect.tl().y);
        Point pointBR = new Point(roiRect.br().x, roiRect.br().y);
        if (!maskRect.contains(pointTL) && !maskRect.contains(pointBR)) { // Both corners outside the band: too close
            result.tooClose = true;

        } else if (!maskRect.contains(pointTL) || !maskRect.contains(pointBR)) { // Partly outside the band
            result.handOutside = true;

        } else { // Hand inside band
            // Example: a maskRect width of 896 with the defaults 50 and 60 gives cut-offs of 448
            // and 537.6. A fingerWidth of 400 is tooFarLarge, 500 is tooFarSmall and 600 is
            // positionCorrect.
            if ((tooFarPercentage / 100.0) * maskRect.width > fingerWidth) {
                result.tooFarLarge = true;
            } else if ((farPercentage / 100.0) * maskRect.width > fingerWidth) {
                result.tooFarSmall = true;
            } else {
                result.positionCorrect = true;
            }
        }

        return result;
    }

    /**
     * Runs on the camera frame thread after captureStarted is set. It blocks while taking photos,
     * picks the best candidate per finger, segments and encodes each kept finger, and ends the
     * activity with success or cancel.
     */
    private void processCapturedImages() {

        ArrayList fileList = new ArrayList();
        // i takes the values 0 and 2, so exactly two photos are taken, with suffixes "0" and "2".
        for (int i = 0; i < 3; i += 2) {
            String fileName = takeFingerPhoto(detector.isLeftHand() ? "left" : "right", Integer.toString(i));
            fileList.add(fileName);
        }
        // The preview stops after both photos, so no more frames reach FrameHandler.
        fotoapparat.stop();
        showProgressDialog();
        List labels = new Vector();
        for (Object item : fileList) {
            String fileName = (String) item;
            Mat mat = Imgcodecs.imread(fileName);

            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
            // Turning 90 degrees counterclockwise gives the saved photo the frame orientation
            // that detectFingers expects.
            Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);

            List lst = detectFingers(mat);
            // A photo counts only when it yields exactly one candidate per segment, so positions
            // from different photos refer to the same finger.
            if (lst != null && lst.size() > 0 && lst.size() == detector.segments.size()) {
                if (labels.size() == 0) {
                    labels.addAll(lst);
                } else {
                    for (int i = 0; i < lst.size(); i++) {
                        LabelBox newLabel = (FingerCandidate) lst.get(i);
                        LabelBox oldLabel = (FingerCandidate) labels.get(i);
                        if (newLabel.focus > oldLabel.focus) { // Want the item with the highest focus
                            labels.set(i, newLabel);
                        }
                    }
                }
            }
        }
        // With no usable photo the capture is cancelled and no images are reported.
        if (labels.size() > 0 && labels.size() == detector.segments.size()) {
            Mat roiImage = null;
            Mat handImage = null;
            Mat resized = new Mat();
            for (int i = 0; i < detector.segments.size(); i++) {
                String fn = detector.fingerNames.get(i);
                HandSegment segment = null;
                segment = detector.segments.get(i);
                handImage = ((FingerCandidate) labels.get(i)).mat;
                // The crop from the winning photo is turned into the finger image by the segment
                // that matches its position.
                roiImage = segment.processImage(handImage, aggressivenessFactor);

                if (roiImage.cols() * roiImage.rows() > 0) {
                    // Code 1 mirrors around the vertical axis for a left hand; code 0 mirrors
                    // around the horizontal axis for a right hand.
                    if (captureLeftHand) {
                        Core.flip(roiImage, roiImage, 1);
                    } else {
                        Core.flip(roiImage, roiImage, 0);
                    }
                    Size s = roiImage.size();
                    // Example: a 200-wide, 400-high crop has ratio 2.0 and becomes 350 by 700. The
                    // step below then cuts it to the top 500 rows.
                    float ratio = (float) (s.height / s.width);
                    Size targetSize = new Size(saveImageWidth, ratio * saveImageWidth);
                    Imgproc.resize(roiImage, resized, targetSize, 1.0f, 1.0f, Imgproc.INTER_NEAREST);

                    boolean process = false;
                    // Whether to output a finger is chosen by the name in detector.fingerNames,
                    // not by the loop index, so the keep flag follows the finger.
                    if (fn.contains("index")) {
                        process = detector.keepFlags.get(0);
                    } else if (fn.contains("middle")) {
                        process = detector.keepFlags.get(1);
                    } else if (fn.contains("ring")) {
                        process = detector.keepFlags.get(2);
                    } else if (fn.contains("pinky")) {
                        process = detector.keepFlags.get(3);
                    }

                    if (process) {
                        // cut it down to the height we need
                        Mat cropped = resized;
                        if (resized.height() > saveImageHeight) {
                            cropped = resized.submat(0, saveImageHeight, 0, saveImageWidth);
                        }
                        // Encoded as JPEG at quality 100. Newlines are stripped so the value is
                        // one continuous base64 line.
                        String resultImageEncoded = ImageUtils2.encodeMatToBase64Jpeg(cropped, 100);
                        resultImageEncoded = ImageUtils2.stripNewlines(resultImageEncoded);
                        // A later finger with the same key replaces the earlier entry.
                        resultImages.put(fingerCodeFor(!detector.isLeftHand(), fn), resultImageEncoded);
                    }

                    ImageUtils2.releaseMat(roiImage);
                    ImageUtils2.releaseMat(resized);
                }
            }
            hideProgressDialog();
            finishWithSuccess();
        } else {
            hideProgressDialog();
            cancelCapture();
        }
    }

    /**
     * Takes one photo on the UI thread and blocks the calling thread until it is saved. The file
     * is named "4F_" + tagWord + "_<timestamp>_" + tagNumber + ".png" in the frames folder. It
     * returns the absolute path, or an empty string when the folder cannot be created.
     */
    private String takeFingerPhoto(String tagWord, String tagNumber) {
        String filePath = Constants.FOUR_FINGER_PATH + "/frames";

        File path = new File(filePath);
        boolean pathCreated = true;
        if (!path.exists()) {
            pathCreated = path.mkdirs();
        }

        // A one-element array so the anonymous Runnable can write results back to this method.
        final String[] fileName = {""};
        if (pathCreated) {

            final CountDownLatch waiting = new CountDownLatch(1);

            // Fotoapparat's takePicture is called on the UI thread. The calling thread waits on
            // the latch until the Runnable releases it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        takenPhoto = fotoapparat.takePicture();
                        takenPhoto.toBitmap();
                    } finally {
                        waiting.countDown();
                    }
                }
            });

            while (waiting.getCount() > 0) {
                try {
                    waiting.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            SimpleDateFormat sdfDate = new SimpleDateFormat("'_'yyyyMMddHHmmss");
            Date now = new Date();
            String datetime = sdfDate.format(now);
            if (!tagNumber.isEmpty()) {
                datetime = datetime + "_" + tagNumber;
            }
            String imagePrefix = "4F_" + tagWord;

            fileName[0] = imagePrefix + datetime + ".png";
            final File file = new File(path, fileName[0]);
            fileName[0] = file.getAbsolutePath();
            try {
                // await blocks until the file is written. A failure is only logged, and the path
                // is still returned.
                takenPhoto.saveToFile(file).await();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
            }
        }
        return fileName[0];
    }

    private Rect computeHandRect(Mat mat) {
        // handRect holds edge percentages (left, top, right, bottom) of the overlay; map them onto the rotated frame
        Rect percentRect = null;
        // y1 and y2 turn the overlay's right-edge percentage into a top offset in the rotated
        // frame. The right hand's extra 15 cancels its 20 percent shift.
        int y1 = 100 - handRect.width;
        int y2 = 115 - handRect.width;
        int width = handRect.height - handRect.y;
        int height = handRect.width - handRect.x;
        // The band height loses 15 percent, matching the bottom mask of 15 that bindViews sets on
        // CustomView.
        height -= 15;
        if (captureLeftHand) {
            percentRect = new Rect(handRect.y, y1, width, height);
        } else {
            percentRect = new Rect(handRect.y, y2, width, height);
        }

        int x1 = percentRect.x;
        int y3 = percentRect.y;
        int w1 = percentRect.width;
        int h1 = percentRect.height;
        // Example, left hand with four segments: handRect (0,20,80,90) gives percentRect
        // (20,20,70,65). On 1280 by 720 that is the pixel rect (256,144,896,468). Integer division
        // rounds every value down.
        int x = mat.cols() * x1 / 100;
        int y = mat.rows() * y3 / 100;
        int width1 = mat.cols() * w1 / 100;
        int height1 = mat.rows() * h1 / 100;

        return new Rect(x, y, width1, height1);
    }

    private void updateFeedback(final HandState handState) {
        // Runs on the UI thread. The first true flag in the order below picks the text, stripe
        // colour and hand picture. With no flag set, the text is empty and the last colour and
        // picture stay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String labelText = "";
                if (handState.capturing) {
                    labelText = capturingLabel;
                    stripeColor = greenColor;
                    handImageResource = R.drawable.hand_correct_position;
                } else if (handState.handMissing) {
                    labelText = incorrectHandLabel;
                    stripeColor = redColor;
                } else if (handState.positionCorrect) {
                    labelText = holdSteadyLabel;
                    stripeColor = greenColor;
                    handImageResource = R.drawable.hand_correct_position;
                } else if (handState.tooClose) {
                    labelText = moveAwayLabel;
                    stripeColor = redColor;
                    handImageResource = R.drawable.hand_too_close;
                } else if (handState.handOutside) {
                    labelText = moveAwayLabel;
                    stripeColor = orangeColor;
                    handImageResource = R.drawable.hand_close;
                } else if (handState.tooFarLarge) {
                    labelText = moveCloserLabel;
                    stripeColor = redColor;
                    handImageResource = R.drawable.hand_too_far;
                } else if (handState.tooFarSmall) {
                    labelText = moveCloserLabel;
                    stripeColor = orangeColor;
                    handImageResource = R.drawable.hand_far;
                }
                // In debug mode any positive debug values are added to the message.
                if (ImageProcessingSDK.isEnableDebug()) {
                    if (debugValueOne > 0) {
                        labelText = labelText + " : " + String.format("%.2f", debugValueOne);
                    }

                    if (debugValueTwo > 0) {
                        labelText = labelText + "\n" + String.format("%.2f", debugValueTwo);
                    }
                }

                headerMessage.setText(labelText);
                headerStripe.setBackgroundColor(stripeColor);
                closeFarImage.setImageResource(handImageResource);
            }
        });
    }

    /**
     * Result of one frame's checks. All flags start false and evaluateHandPosition sets at most
     * one of them, so updateFeedback must test them in priority order.
     */
    private class HandState {
        public boolean handMissing;
        public boolean positionCorrect;
        public boolean handOutside;
        public boolean tooClose;
        public boolean tooFarSmall;
        public boolean tooFarLarge;
        public boolean capturing;
    }

    /**
     * Fotoapparat's frame processor. It runs detection and placement checks on each preview frame
     * off the UI thread and starts the capture when conditions hold.
     */
    private class FrameHandler implements FrameProcessor {

        @Override
        public void process(@NonNull Frame frame) {

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            // Once the capture has started, later frames are dropped without drawing or feedback.
            if (captureStarted) {
                return;
            }

            List labels = new Vector();
            HandState handState = new HandState();
            Mat mat = null;

            try {
                if (frame != null && frame.getImage() != null) {

                    mat = ImageUtils2.yuvFrameToMat(frame);

                    if (mat.empty()) {
                        return;
                    }

                    // maskRect is worked out from the first non-empty frame and reused for every
                    // later one.
                    if (maskRect == null) {
                        maskRect = computeHandRect(mat);
                    }

                    labels = detectFingers(mat);
                    if (labels.size() > 0) {
                        handState = checkFingersPresent(labels);
                        if (!handState.handMissing) {
                            handState = evaluateHandPosition(labels, maskRect, mat);
                            if (handState.positionCorrect) {
                                if (isFingerFocused(labels)) {
                                    // Capture starts on the eleventh frame that is both well
                                    // placed and focused. These frames need not be consecutive,
                                    // because stableFrameCount is only reset in onCreate.
                                    if (stableFrameCount >= 10) {
                                        captureStarted = true;
                                        // Called on this thread, so process does not return until
                                        // both photos are taken and encoded.
                                        processCapturedImages();
                                    }
                                    stableFrameCount++;
                                }
                            }
                        }
                    } else {
                        // With no candidates, the next focus checks start again in the
                        // initial-threshold phase.
                        frameCount = 0;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing model or a bad crop, only skips this frame's
                // checks. The feedback below then shows an all-false state.
                Log.d(TAG, "process frame exception: " + e);
            } finally {
                if (mat != null) {
                    mat.release();
                }
            }

            // Runs even after an exception, so the overlay always shows this frame's candidates.
            updateFeedback(handState);
            showFingerRects(labels);
        }
    }

    /**
     * Set by takeFingerPhoto's UI-thread Runnable and read back on the calling thread to save the
     * photo.
     */
    private PhotoResult takenPhoto = null;

    /**
     * Posts the result to the UI thread. Success stores every encoded finger as a template and
     * passes resultImages on. Any other status passes an empty map. The image-processing listener
     * is used when present, otherwise the SDK listener cast to FourFingerCaptureListener.
     */
    public void notifyResult(final ResponseStatusCode status) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              if (ResponseStatusCode.SUCCESS == status) {
                                  Iterator it = resultImages.entrySet().iterator();
                                  while (it.hasNext()) {
                                      Map.Entry pair = (Map.Entry) it.next();
                                      String key = (String) pair.getKey();
                                      String value = (String) pair.getValue();
                                      // Any stored template under the same key is removed first,
                                      // so each finger ends up with one template.
                                      SessionStore.removeTemplates(key);
                                      SessionStore.addTemplate(key, new Recordable(value, key, "0", "4F", "", RecordType.IMAGE));
                                  }
                                  if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                      ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(resultImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                                  } else {
                                      ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(resultImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                                  }

                              } else {
                                  if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                      ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(new HashMap(), ResponseStatusCode.getResponse(status));
                                  } else {
                                      ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(new HashMap(), ResponseStatusCode.getResponse(status));
                                  }

                              }
                          }
                      }

        );
    }

    /**
     * Maps a detector finger name to a result key: R or L for the side, then I, M, R or L for
     * index, middle, ring or pinky, then FINGER. Example: "index_fr" with right true gives
     * "RIFINGER". An unrecognised name gives an empty string.
     */
    private String fingerCodeFor(boolean right, String fingerPosition) {
        String code = "";
        // The "_fr" suffix is removed before matching.
        String key = fingerPosition.replace("_fr", "");
        if (right) {
            if (key.contains("index")) code = "RIFINGER";
            else if (key.contains("middle")) code = "RMFINGER";
            else if (key.contains("ring")) code = "RRFINGER";
            else if (key.contains("pinky")) code = "RLFINGER";
        } else {
            if (key.contains("index")) code = "LIFINGER";
            else if (key.contains("middle")) code = "LMFINGER";
            else if (key.contains("ring")) code = "LRFINGER";
            else if (key.contains("pinky")) code = "LLFINGER";
        }
        return code;
    }
}
