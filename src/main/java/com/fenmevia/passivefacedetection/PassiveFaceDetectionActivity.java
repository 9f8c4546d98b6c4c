/*
 * Runs a selfie camera screen that grades each analysed frame for lighting, head pose, darkness,
 * face count and face size, passes frames that contain faces to a FaceProcessor liveness detector,
 * and ends the session with success, spoof, timeout or cancel. Fotoapparat feeds preview frames to
 * a FrameProcessor2 built with this activity as its listener. Frame results arrive in
 * onFrameProcessed and liveness scores arrive in onResult, and both post to the UI thread to
 * update the oval overlay and the hint text. An init timer started in onResume and a processing
 * timer started once a face is tracked bound the session. Timeouts, verdicts and cancels go
 * through sendResponse, which can upload the collected frames and then either opens
 * FaceImagePreviewActivity or calls the SDK listener, while the manual capture button goes
 * straight to the preview.
 */
package com.fenmevia.passivefacedetection;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.mlkit.vision.common.InputImage;
import com.gte.engine.GteEngineUploadFaceZipTask;
import com.fenmevia.appit.Idm;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.utils.CommonUtils;
import com.fenmevia.utils.PreferenceUtils;
import com.belralor.com.ClientState;
import com.belralor.com.DebugLogger;
import com.belralor.com.DeviceConfig;
import com.belralor.com.FaceDataUploadTask;
import com.belralor.com.FaceFocusModelDownloader;
import com.belralor.com.FaceLivenessModelDownloadTask;
import com.belralor.com.FaceMaskModelDownloadTask;
import com.belralor.com.FormKeyManager;
import com.belralor.com.SessionStore;
import com.belralor.com.StringHelper;
import com.norvino.AnalyticsEventStatus;
import com.norvino.AnalyticsEvents;
import com.norvino.AnalyticsManager;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces, so the frame analyser and the liveness processor report
 * into the same screen state: counters, timers, overlay views and the static face bitmaps held on
 * FaceDetectionActivity.
 */
public class PassiveFaceDetectionActivity extends AppCompatActivity implements FrameProcessor2.FrameAnalysisListener, FaceProcessor.Listener {

    /**
     * Static and not assigned in this class. When true, onResult writes the Real/Spoof label in
     * the score colour into realOrSpoofTextView; otherwise that view's text is cleared.
     */
    public static boolean showLivenessText;
    public static float minFaceAreaRatio = 0.05f;
    /**
     * A score at or above this value counts as real in isRealFace. readIntentExtras replaces it
     * with PASSIVE_FACEDETECTION_THRESHOLD / 100 when that extra is positive, so 85 gives 0.85.
     * Because the field is static, a value set by one launch stays for the next launch unless it
     * is overwritten.
     */
    public static float realThreshold = 0.90f;
    /**
     * A score below this value counts as spoof in isSpoofScore. With both thresholds at 0.90,
     * every score is either real or spoof. If this were 0.50, a score of 0.70 would be neither,
     * and onResult would take no action on it.
     */
    public static float spoofThreshold = 0.90f;
    /**
     * isFocused compares against this value with >=. readIntentExtras replaces it with
     * FOCUS_THRESHOLD / 100 when that extra is positive, so 30 gives 0.30.
     */
    public static float focusThreshold = 0.2f;
    public static float minLivenessScore = 0.79f;
    public static int maxRetries = 5;
    /**
     * Static copy of the IDServerUrl extra. It is handed to FaceDataUploadTask when an offline
     * background call is made.
     */
    public static String idServerUrl = "";
    /**
     * Filled in onCreate from the display metrics. cropFaceImage uses screenWidth and screenHeight
     * to map a full camera frame onto the visible screen area.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Percentage of the base view's right edge (and, when paddingFromBottom is set, its bottom
     * edge) kept as margin around the custom outline images. For example, 10 on a 1080 px wide
     * view gives 108 px on each side.
     */
    private static int paddingPercent;
    /**
     * When false, sendResponse points the detector's eventHistory at recentFaces before the zip
     * upload, so the upload carries the recent frames.
     */
    public static boolean keepTrainingData;

    /**
     * Created by createCamera on each onResume and stopped in onPause and restartIfPending.
     */
    Fotoapparat camera;
    CameraView cameraView;
    /**
     * A fresh instance is made on each onResume and set to null in onPause, so a paused screen
     * holds no frame processor until it resumes.
     */
    FrameProcessor2 frameProcessor;
    OvalView ovalView;
    /**
     * Recreated on each onResume with this activity as its listener. Its fields (allInsideOval,
     * coverageSufficient, maskDetected, recentFaces, currentState) drive the overlay decisions in
     * onFrameProcessed.
     */
    FaceProcessor livenessDetector;

    TextView livenessTextView;
    TextView messageTextView;
    TextView realOrSpoofTextView;
    ImageView presenceImageView;

    /**
     * Each message comes from loadLabels: an SDK label override when one is set, otherwise the
     * bundled string resource.
     */
    private String tooMuchLightMsg;
    private String lookStraightMsg;
    private String modelDownloadingMsg;
    private String frameFaceInsideMsg;
    private String tooDarkMsg;
    private String captureSuccessMsg;
    private String moveCloserMsg;
    private String moveAwayMsg;
    private String moveHeadUpMsg;
    private String moveHeadDownMsg;
    private String multipleFacesMsg;
    private String securityKeyMissingMsg;
    private String faceMaskMsg;
    private String notInFocusMsg;

    /**
     * Pixel height of the first turn-arrow image. It is measured in readIntentExtras without
     * decoding the pixels.
     */
    private int turnArrowHeight;
    private RelativeLayout baseView;
    private ImageView faceOutlineImage;
    private ImageView outsideOutlineImage;
    private AnimationDrawable progressAnimation;
    /**
     * initTimer limits the wait before a face is first tracked. processingTimer limits the time
     * after tracking starts. Either one ending calls handleCaptureTimeout.
     */
    private CountDownTimer initTimer;
    private CountDownTimer processingTimer;
    /**
     * Counts results whose score is within 0.1 below realThreshold. While it is 10 or less, such
     * scores are given more time instead of being judged as spoof.
     */
    private int nearThresholdCount;
    private ProgressDialog progressDialog;
    /**
     * Set in onResume when the models are not yet downloaded. restartIfPending clears it and
     * rebuilds the camera and detector on the first frame after the models are available.
     */
    private boolean pendingRestart;
    /**
     * Run of frames with bad lighting. A value above 5 shows the too-much-light hint. See
     * onFrameProcessed for how good frames wind it down.
     */
    private int lightIncorrectCount;
    /**
     * Ensures the face data upload starts once per screen. It also stops onPause from stopping the
     * detector that the upload task was given.
     */
    private boolean uploadStarted;
    /**
     * The score behind the latest verdict. sendResponse passes it to setLivenessAverage before
     * uploading.
     */
    private float lastScore;
    /**
     * Set only when onResult sees a real score together with a saved frame file. The manual
     * capture button records it in the image config, so it is 0 if no real frame was seen.
     */
    private float livenessScore;
    private float maskScore;
    private float focusScore;
    /**
     * The FACE_DETECTION_BUNDLE extra. readIntentExtras reads its settings, and launchPreview adds
     * keys to it before forwarding it to the preview screen.
     */
    private Bundle detectionBundle;
    private ImageButton mCaptureBtn;
    private Button doneButton;
    private LinearLayout headerMessagesLayout;
    private TextView frameFaceInsideTextView;
    /**
     * Set by the done button. From then on onFrameProcessed returns at once, so no hints or
     * verdicts race the confirmation dialog.
     */
    private boolean submitted;
    private ImageButton mBackBtn;
    private ImageButton cameraSwitchButton;
    /**
     * Number of consecutive frames with no face. The detector history is cleared when it reaches
     * 2, and any face resets it to 0.
     */
    private int noFaceFrameCount;
    private boolean frontCameraActive;
    /**
     * True only when the SHOW_CUSTOM_UI extra is exactly "Y". Together with an outline image id,
     * it swaps the drawn oval for image overlays.
     */
    private boolean showCustomUi;
    /**
     * Alternates between 1 and 0 on each frame, so the header is refreshed on every other frame
     * when there is no hint message.
     */
    int messageToggleCounter;
    /**
     * Stops launchPreview from starting the preview activity twice when several verdict paths fire
     * close together.
     */
    boolean previewStarted;

    /**
     * readIntentExtras replaces this default with the APP_MODE extra. Only LivenessPrediction lets
     * frames reach the capture, outline and real/spoof display logic.
     */
    FaceProcessor.CaptureMode detectionMode = FaceProcessor.CaptureMode.DataCollection;
    /**
     * Keeps the once-a-second presence indicator loop in onResume posting itself. onPause clears
     * it, so the loop stops after its next tick.
     */
    boolean running = false;
    Handler handler = new Handler();
    /**
     * Reset each time a frame with a face is processed. The presence indicator shows online if
     * that happened within the last second.
     */
    long startTime = System.currentTimeMillis();
    int pendingCount = 0;
    int permissionRequestCode = 1;
    String[] requiredPermissions = {Manifest.permission.CAMERA};
    private boolean showPreviewScreen = true, launchFrontCamera = true, allowBothCameras = false;
    private boolean enableCropping = false;
    /**
     * Read from the bundle only in debug builds. It shows the done button, forces uploadFaceData
     * on, disables both timers and stops onResult from finishing the session on its own.
     */
    private boolean doNotCapture = false;
    /**
     * Copied into FaceProcessor.debugLevel, which is also passed to the brightness check. It
     * becomes 0 when SATURATION_VALUE is missing from the bundle.
     */
    private int saturationValue = 5;
    private boolean uploadFaceData = false, enableBgr = false;
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String additionalDataJson = "";
    /**
     * A value of -1 means no custom icon, so the built-in front or back camera switch icon is
     * used.
     */
    private int cameraSwitchIconId = -1;
    /**
     * Colours are six hex digits without '#'. Each use prepends '#' before Color.parseColor, so
     * "487D95" becomes #487D95, and an invalid string makes parseColor throw
     * IllegalArgumentException.
     */
    private String backButtonColor = "487D95", instructionBackgroundColor = "6EB24C",
            headerTextColor = "FFFFFF", headerTextSize = "", instructionButtonTextSize = "", hintTextSize = "", hintTextColor = "808080", capturePreviewInfoColor = "FFFFFF", presenceIndicatorColor = "";
    /**
     * Alphas range from 0 to 1 and are multiplied by 255 where applied. For example, 0.5 gives
     * (int) 127.5 = 127.
     */
    private float backButtonAlpha = 1.0f, instructionBackgroundAlpha = 1.0f,
            capturePreviewInfoAlpha = 1.0f, headerTextAlpha = 1.0f, hintTextAlpha = 1.0f;
    /**
     * Becomes true on the first frame where the detector is Running with more than one recent
     * face. It swaps the init timer for the processing timer and keeps the init timer from timing
     * out afterwards.
     */
    private boolean processingStarted = false;
    private float savedHorizontalMargin = 0f, savedVerticalMargin = 0f;
    /**
     * Metadata for the accepted image, built by buildImageConfig. It is appended to the session
     * store or sent to the preview as a JSON string.
     */
    private JSONObject imageConfigData = new JSONObject();
    private int faceOutlineImageId = -1, outsideOutlineImageId = -1;
    /**
     * Drawable resource ids for the progress animation, parsed from FACE_PROGRESS_IMAGES. Entries
     * that are not integers are left out.
     */
    private ArrayList progressFrames = new ArrayList<>();
    /**
     * Milliseconds each progress frame is shown. It can be replaced by FACE_PROGRESS_BAR_DELAY.
     */
    private int progressFrameDelay = 500;
    private int turnArrowFirstId = -1, turnArrowSecondId = -1, turnArrowThirdId = -1, turnArrowFourthId = -1;
    /**
     * Set by finishWithSuccess. onResult checks it so a second real result cannot report success
     * again. It is also passed to the upload task and the preview bundle.
     */
    private boolean successCallback = false;
    /**
     * When set, a FaceDataUploadTask runs on the thread pool: after a success without preview, and
     * once (guarded by offlineCallSent) after a spoof or timeout.
     */
    private boolean offlineBackgroundCall = false;
    private boolean offlineCallSent = false;
    /**
     * When true, the vertical margin of the custom outline images comes from the base view's
     * bottom edge. Otherwise it reuses the horizontal margin.
     */
    private boolean paddingFromBottom = true;
    private String autoCaptureFlag = "N";
    FaceAnalyzer faceAnalyzer = new FaceAnalyzer();
    /**
     * Becomes true once retries pass the limit. It lets the capture button appear while the face
     * sits inside the oval instead of ending the session on the next failure.
     */
    private boolean manualCaptureReady = false;
    private boolean autoCapture = true;
    private boolean manualCaptureEnabled = false;
    private int manualCaptureTime = 60;
    private int manualCaptureRetryCount = 2;
    /**
     * Number of failed attempts so far, seeded from the Retry_Count intent extra. It is raised on
     * each timeout, spoof or success while manual capture is enabled, and forwarded to the
     * preview.
     */
    private int retryCount = 0;
    /**
     * The latest cropped frame captured while the capture button was offered. The capture button
     * uses it as the selfie.
     */
    private Bitmap lastFrameBitmap = null;
    /**
     * "ENABLE" and "ENABLE_WHEN_FAILED" open the preview after a spoof or timeout. Any other value
     * reports LIVE_FACE_NOT_DETECTED straight to the listener.
     */
    private String previewScreenMode = "ENABLE";
    private int headerTypefaceStyle = Typeface.NORMAL, typefaceStyle = Typeface.NORMAL;
    private String headerTypefaceType = "DEFAULT", typefaceType = "DEFAULT";
    private String faceOutlineColor = "FF0000", detectedFaceOutlineColor = "6EB24C", outsideFaceOutlineColor = "FFFFFF", detectedOutsideFaceOutlineColor = "FFFFFF";
    private float faceOutlineAlpha = 1.0f, detectedFaceOutlineAlpha = 1.0f, outsideFaceOutlineAlpha = 1.0f, detectedOutsideFaceOutlineAlpha = 1.0f;
    /**
     * Selects the upload credential set in uploadFaceZip: "DEMO", "UAT" or "KYC", compared
     * ignoring case. Any other value leaves every credential empty.
     */
    private String uploadEnvironment = "KYC";
    /**
     * Set when the success message is shown, so later frame hints do not overwrite it.
     */
    private boolean successShown = false;
    /**
     * Used only by the camera switch button. The switch sets the current frameProcessor on this
     * builder before each build, so the new lens keeps feeding the live processor.
     */
    private CameraConfiguration.Builder cameraConfigBuilder = CameraConfiguration.builder()
            .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
            .previewResolution(AspectRatioSelectorsKt.standardRatio(new Function1<Iterable<? extends Resolution>, Resolution>() {
                @Override
                public Resolution invoke(
                        final Iterable<? extends Resolution> resolutions) {
                    // pick the preview resolution closest to 640x480
                    Resolution target = resolutions.iterator().next();
                    for (Resolution res : resolutions) {
                        // The first resolution is the starting pick, so the selector needs at
                        // least one entry. For example, against 307200 px (640x480), 1280x720 is
                        // 614400 away, 800x600 is 172800 away and 640x480 is 0 away, so 640x480 is
                        // chosen. A tie keeps the earlier entry.
                        if (Math.abs(res.getArea() - (640 * 480)) < Math.abs(target.getArea() - (640 * 480))) {
                            target = res;
                        }
                    }
                    Log.d("PassiveFaceDetection", "Setting preview resolution to: " + target);
                    return target;
                }
            }))
            .focusMode(
                    SelectorsKt.firstAvailable(
                            FocusModeSelectorsKt.continuousFocusVideo(),
                            FocusModeSelectorsKt.autoFocus(),
                            FocusModeSelectorsKt.fixed()
                    )
            )
            .flash(
                    SelectorsKt.firstAvailable(
                            FlashSelectorsKt.off(),
                            FlashSelectorsKt.torch()
                    )
            )
            .sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
            .frameProcessor(frameProcessor)
            .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99));


    /**
     * Routes the system back key through the back button's click handler, so it cancels the
     * operation and reports OPERATION_CANCEL just as the on-screen button does.
     */
    @Override
    public void onBackPressed() {
        mBackBtn.performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Idm.setActivity(this, true);
        // Clears the stored frame hashes and face image data, so values from an earlier capture
        // session cannot be attached to this one.
        PreferenceUtils.setPreference(Idm.getContext(), "saveHashToPrefs", "");
        PreferenceUtils.setPreference(Idm.getContext(), "frameSHA256List", "");
        PreferenceUtils.setPreference(Idm.getContext(), "Final_Face_Image_Sha256", "");
        PreferenceUtils.setPreference(Idm.getActivity(), "FACE_IMAGE_DATA", "");

        // Keeps the screen awake and full screen while the user holds still for the capture.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.passive_face_detection);
        getSupportActionBar().hide();
        // Loads the stored model file names into ClientState before onResume creates the
        // FaceProcessor that reads them.
        ClientState.livenessModelFileName = PreferenceUtils.getPreference(this, FaceLivenessModelDownloadTask.modelFileNameKey, "");
        ClientState.faceMaskModelFileName = PreferenceUtils.getPreference(this, FaceMaskModelDownloadTask.faceMaskModelFileNameKey, "");
        ClientState.focusModelFileName = PreferenceUtils.getPreference(this, FaceFocusModelDownloader.modelFileNameKey, "");
        // Must run before loadLabels and initViews, because the views take their colours, fonts,
        // visibility flags and icon ids from the extras read here.
        readIntentExtras();
        loadLabels();
        // The permission request runs asynchronously. Setup continues right away, and the camera
        // is started in onResume either way.
        if (!hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }

        // Display Metrics
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Used later by cropFaceImage to scale camera frames to the screen width.
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        initViews();
        initPlaceholder();

        CommonUtils.markStartTime();
        // Records the camera screen opening as an in-progress selfie capture event.
        AnalyticsManager.getInstance(this).logSelfieCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.SelfieCaptureEventDescription.CAMERA_SCREEN_OPEN, new HashMap<String, String>());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from Idm, so the helper no longer returns a destroyed screen.
        Idm.setActivity(null, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Clearing running stops the presence indicator loop at its next tick. The detector is
            // left running when an upload has started, because the upload task was given that same
            // detector.
            running = false;
            camera.stop();
            if (!uploadStarted) {
                livenessDetector.stopDetection();
            }
            // Drops the processor, so onResume builds a new FrameProcessor2 with fresh
            // orientation. Open timers and the progress dialog are then cancelled so nothing fires
            // on a paused screen.
            frameProcessor = null;
            cancelInitTimer();
            cancelProcessingTimer();
            dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        CommonUtils.setCapturestarttimeNull();
        super.onResume();
        try {
            running = true;
            // A new frame processor and a new FaceProcessor on each resume discard the tracking
            // state from before the pause or restart.
            frameProcessor = new FrameProcessor2(this);
            frameProcessor.orientation = getBaseContext().getResources().getConfiguration().orientation;
            // The detector is created before the oval layout runnable below, which reads its
            // horizontalMargin.
            livenessDetector = new FaceProcessor(this, detectionMode, "gs://faceid-app.example", "prd", this);
            ImageProcessingSDK.isEnableDebug();
            // A missing EYES_OPEN_THRESHOLD reads as -1 and keeps the processor default. Values are
            // percentages, so 80 becomes 0.80.
            int eyesThreshold = detectionBundle.getInt("EYES_OPEN_THRESHOLD", -1);
            if (eyesThreshold >= 0) {
                livenessDetector.eyeOpenThreshold = eyesThreshold / 100f;
            }

            // Posted so the oval is measured after layout, when getWidth and getHeight are
            // non-zero.
            ovalView.post(new Runnable() {
                @Override
                public void run() {

                    float width = (float) ovalView.getWidth();
                    float ovalHeight = width * (4 / 3.0f);
                    float padding = (ovalView.getHeight() - ovalHeight) / 2;
                    // topMargin is a percentage of the view height. For example, with width 1080,
                    // height 1920 and horizontalMargin 0.1: ovalHeight = 1440, padding = 240, and
                    // topMargin = (240 + 144) * 100 / 1920 = 20.
                    float topMargin = (padding + (ovalHeight * livenessDetector.horizontalMargin)) * 100 / ovalView.getHeight();

                    // With the numbers above, the oval spans left 108, top 384, right 972 and
                    // bottom 1536, which is a 3:4 box centred vertically.
                    ovalView.ovalBounds = new RectF(ovalView.getWidth() * livenessDetector.horizontalMargin,
                            ovalView.getHeight() * topMargin / 100f,
                            ovalView.getWidth() * (1.0f - livenessDetector.horizontalMargin),
                            ovalView.getHeight() * (1.0f - topMargin / 100f));

                    ovalView.postInvalidate();

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    if (ImageProcessingSDK.isEnableDebug()) {
                        layoutParams.topMargin = 20;
                        frameFaceInsideTextView.setVisibility(View.INVISIBLE);
                    } else {
                        // Places the hint header a third of the way down the space above the oval.
                        // For example, (1920 * 20 / 100) / 3 - 10 = 118 px.
                        layoutParams.topMargin = ((int) (ovalView.getHeight() * topMargin / 100)) / 3 - 10;
                    }
                    layoutParams.leftMargin = 10;
                    layoutParams.rightMargin = 10;
                    headerMessagesLayout.setLayoutParams(layoutParams);

                }
            });

            // Uses the lens requested by LAUNCH_FRONT_CAMERA and attaches the new frame processor.
            // createCamera also records which lens is active.
            camera = createCamera(launchFrontCamera);
            if (camera != null) {
                camera.start();
            }
            // Presence indicator: once a second it shows online if a face frame was processed
            // within the last 1000 ms, otherwise offline. It reposts itself only while running is
            // set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long delta = Math.abs(System.currentTimeMillis() - startTime);
                    Log.d("Timer", "" + delta);
                    if (delta < 1 * 1000) {
                        presenceImageView.setImageResource(android.R.drawable.presence_online);
                    } else {
                        presenceImageView.setImageResource(android.R.drawable.presence_offline);
                    }
                    if (running) {
                        handler.postDelayed(this, 1 * 1000);
                    }
                }
            }, 1 * 1000);
            // Without downloaded models, no timer starts here. The restart in restartIfPending
            // calls onResume again, and that second pass starts the 15-second init timer.
            if (!ImageProcessingSDK.isModelDownloaded) {
                pendingRestart = true;
            } else {
                startInitTimer(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Shares the rule used for spoof results. With manual capture enabled, each timeout adds a
     * retry, and once retries exceed the limit the session stays open with the capture button
     * unlocked. Otherwise the timeout is reported.
     */
    private void handleCaptureTimeout() {
        if (manualCaptureEnabled) {
            retryCount++;
        }
        // For example, with a limit of 2 and Retry_Count 2 from the intent, this timeout raises
        // retryCount to 3, which is greater than 2, so capture becomes manual instead of failing.
        if (manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            manualCaptureReady = true;
        } else {
            mCaptureBtn.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.OPERATION_TIMEOUT);
        }
    }


    /**
     * Generate transaction id string.
     *
     * @return the string
     */
    public static String generateTransactionId() {
        // Builds "IDMSDK1_" plus the current time in milliseconds, then "_" and the hardware id
        // when one is available, then "_" and a random suffix. Each upload therefore gets a
        // distinct id.
        String transId = "IDMSDK1_" + new Date().getTime();
        if (!StringHelper.isBlank(ImageProcessingSDK.getHardwareId())) {
            transId += "_" + ImageProcessingSDK.getHardwareId();
        }
        transId += "_" + FormKeyManager.generateRandomSuffix();
        return transId;
    }


    /**
     * Binds the layout views and applies the colours, fonts and flags read by readIntentExtras, so
     * it must run after that method. Click handlers for the back, switch, capture and done buttons
     * are installed here.
     */
    private void initViews() {
        baseView = (RelativeLayout) findViewById(R.id.face_detection_baseview);

        cameraView = (CameraView) findViewById(R.id.camera_view);
        messageTextView = (TextView) findViewById(R.id.modelTextView);
        mCaptureBtn = (ImageButton) findViewById(R.id.capture_btn);
        headerMessagesLayout = (LinearLayout) findViewById(R.id.linear_layout_header_messages);
        doneButton = (Button) findViewById(R.id.fd_done_button);
        // The done button exists for the debug data-collection flow, so it is visible only when
        // doNotCapture is set.
        doneButton.setVisibility(doNotCapture ? View.VISIBLE : View.GONE);

        mCaptureBtn.setColorFilter(android.graphics.Color.DKGRAY);
        livenessTextView = (TextView) findViewById(R.id.liveness);
        if (ImageProcessingSDK.isEnableDebug()) {
            livenessTextView.setVisibility(View.VISIBLE);
        } else {
            livenessTextView.setVisibility(View.GONE);
        }
        realOrSpoofTextView = (TextView) findViewById(R.id.realOrSpoofView);
        presenceImageView = (ImageView) findViewById(R.id.presenceView);

        // These image views are created in code and added to baseView only when a custom outline
        // image id is supplied.
        faceOutlineImage = new ImageView(this);
        outsideOutlineImage = new ImageView(this);

        mBackBtn = (ImageButton) findViewById(R.id.back_img_button);
        mBackBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        mBackBtn.setColorFilter(Color.parseColor("#" + backButtonColor));
        mBackBtn.setAlpha(backButtonAlpha);

        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                cancelOperation();

            }
        });

        ovalView = (OvalView) findViewById(R.id.oval);
        // The area outside the oval uses the outside outline colour, and the oval stroke starts in
        // the undetected face outline colour until a usable frame turns it to the detected colour.
        ovalView.outsidePaint.setColor(Color.parseColor("#" + outsideFaceOutlineColor));
        ovalView.outsidePaint.setAlpha((int) (255 * outsideFaceOutlineAlpha));
        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));

        cameraSwitchButton = (ImageButton) findViewById(R.id.camera_switch);
        cameraSwitchButton.setVisibility(allowBothCameras ? View.VISIBLE : View.GONE);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {

                    // Toggles between front and back lens. The active flag is flipped first so
                    // that frameProcessor.isFrontCamera and the icon both follow the new lens. A
                    // failure is only logged and leaves the old lens running.
                    if (frontCameraActive) {
                        frontCameraActive = false;
                        camera.switchTo(
                                LensPositionSelectorsKt.back(),
                                cameraConfigBuilder.frameProcessor(frameProcessor).build()
                        );
                    } else {
                        frontCameraActive = true;
                        camera.switchTo(
                                LensPositionSelectorsKt.front(),
                                cameraConfigBuilder.frameProcessor(frameProcessor).build()
                        );
                    }
                    frameProcessor.isFrontCamera = frontCameraActive;

                    // A custom icon stays the same for both lenses. Otherwise the icon shows which
                    // lens is now active.
                    if (cameraSwitchIconId > -1) {
                        cameraSwitchButton.setImageResource(cameraSwitchIconId);
                    } else if (frontCameraActive) {
                        cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                    } else {
                        cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                    }

                } catch (Exception ex) {
                    Log.d("PassiveFaceDetection", "Camera switch: " + ex);
                }

            }
        });

        if (cameraSwitchIconId > -1) {
            cameraSwitchButton.setImageResource(cameraSwitchIconId);
        } else if (launchFrontCamera) {
            cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
        } else {
            cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
        }

        // In DataCollection mode the real/spoof label stays hidden. Because onResult acts only
        // while that label is visible, no verdict is reached from scores in this mode.
        if (FaceProcessor.CaptureMode.DataCollection == detectionMode) {
            if (ImageProcessingSDK.isEnableDebug()) {
                livenessTextView.setVisibility(View.VISIBLE);
            } else {
                livenessTextView.setVisibility(View.GONE);
            }
            realOrSpoofTextView.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.envView).setVisibility(View.GONE);

        // Posted so the global visible rectangle of the base view is known before the overlay
        // images are sized.
        baseView.post(new Runnable() {

            @Override
            public void run() {

                Rect faceDetectionBaseView = new Rect();
                baseView.getGlobalVisibleRect(faceDetectionBaseView);
                int baseViewLeft = faceDetectionBaseView.left;
                int baseViewTop = faceDetectionBaseView.top;
                int baseViewRight = faceDetectionBaseView.right;
                int baseViewBottom = faceDetectionBaseView.bottom;

                DebugLogger.log("PassiveFaceDetection", "FACE : faceDetectionBaseView : left: " + baseViewLeft + " top: " + baseViewTop + " right: " + baseViewRight + " bottom: " + baseViewBottom);

                // For example, with paddingPercent 10, right 1080 and bottom 1920, xMargin is 108
                // and yMargin is 192 when measured from the bottom, or 108 otherwise. The overlay
                // is then 864 x 1536 px.
                int xMargin = (paddingPercent * baseViewRight / 100);
                int yMargin;
                if (paddingFromBottom) {
                    yMargin = paddingPercent * baseViewBottom / 100;
                } else {
                    yMargin = xMargin;
                }

                DebugLogger.log("PassiveFaceDetection", "FACE : faceDetectionBaseView2 :  xPadding: " + xMargin + " yPadding: " + yMargin);

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams((baseViewRight - (2 * xMargin)), (baseViewBottom - (2 * yMargin)));
                layoutParams.setMargins(baseViewLeft + xMargin, baseViewTop + yMargin, 0, 0);

                // overlay 1
                if (showCustomUi && faceOutlineImageId > -1) {
                    // A custom face outline image replaces the drawn oval. Without it the oval
                    // stays visible and the unused image view is hidden.
                    faceOutlineImage.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, faceOutlineImageId));
                    faceOutlineImage.setLayoutParams(layoutParams);
                    faceOutlineImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    baseView.addView(faceOutlineImage);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    faceOutlineImage.setVisibility(View.GONE);
                }

                // overlay 2
                if (showCustomUi && outsideOutlineImageId > -1) {
                    // The outside overlay follows the same rule as the face overlay. Either custom
                    // image alone is enough to hide the drawn oval.
                    outsideOutlineImage.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, outsideOutlineImageId));
                    outsideOutlineImage.setLayoutParams(layoutParams);
                    outsideOutlineImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    baseView.addView(outsideOutlineImage);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    outsideOutlineImage.setVisibility(View.GONE);
                }

            }
        });

        frameFaceInsideTextView = (TextView) findViewById(R.id.frame_face_inside_txtview);
        // Names are matched ignoring case. Any unrecognised name keeps Typeface.DEFAULT, and the
        // style integer from the bundle is applied on top of it.
        Typeface headerTypeface = Typeface.DEFAULT;

        if ("SANS_SERIF".equalsIgnoreCase(headerTypefaceType)) {

            headerTypeface = Typeface.SANS_SERIF;

        } else if ("SERIF".equalsIgnoreCase(headerTypefaceType)) {

            headerTypeface = Typeface.SERIF;

        } else if ("MONOSPACE".equalsIgnoreCase(headerTypefaceType)) {

            headerTypeface = Typeface.MONOSPACE;

        } else if ("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType)) {

            headerTypeface = Typeface.DEFAULT_BOLD;

        }

        frameFaceInsideTextView.setText(frameFaceInsideMsg);
        frameFaceInsideTextView.setTypeface(headerTypeface, headerTypefaceStyle);
        frameFaceInsideTextView.setTextColor(Color.parseColor("#" + headerTextColor));
        frameFaceInsideTextView.setAlpha(headerTextAlpha);

        // The size string is parsed as a float in sp. A non-numeric value makes Float.valueOf
        // throw NumberFormatException.
        if (!StringHelper.isBlank(headerTextSize)) {

            frameFaceInsideTextView.setTextSize(Float.valueOf(headerTextSize));
        }

        mCaptureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pressing the button marks the capture as manual. The preview and result map then
                // report Is_Auto_Capture as "N".
                autoCapture = false;

                // store the image
                if (lastFrameBitmap != null) {

                    // The frame saved while the face sat inside the oval is cropped to the visible
                    // screen area. When cropping returns null, the full frame fills both the oval
                    // and the processed slots.
                    Bitmap croppedFaceBitmap = cropFaceImage(lastFrameBitmap);

                    try {
                        FaceDetectionActivity.faceBitmap = lastFrameBitmap;

                        if (croppedFaceBitmap != null) {

                            FaceDetectionActivity.ovalFaceBitmap = croppedFaceBitmap;
                            FaceDetectionActivity.processedFaceBitmap = croppedFaceBitmap;

                        } else {

                            FaceDetectionActivity.ovalFaceBitmap = lastFrameBitmap;
                            FaceDetectionActivity.processedFaceBitmap = lastFrameBitmap;

                        }

                        // Records livenessScore, which is the last real score seen or 0 if there
                        // was none, together with the mask and focus scores, the end time and the
                        // capture time. No face rectangle is passed, so the rectangle is written
                        // as zeros.
                        imageConfigData = buildImageConfig("" + livenessScore, String.valueOf(CommonUtils.getEndTime()),
                                ClientState.getLocation(), ClientState.getTimezone(), "" + maskScore, CommonUtils.getCapturetime(), null, "" + focusScore);


                    } catch (Exception ex) {
                        DebugLogger.log("PassiveFaceDetection", "onCameraFrame captureButton Exc: " + ex.getMessage());
                    }

                    // Goes straight to the preview with SUCCESS, without going through
                    // sendResponse, so no upload or listener call happens on this path.
                    launchPreview(ResponseStatusCode.SUCCESS);

                }

            }

        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Set before the dialog opens, so frames stop updating hints and verdicts while
                // the user decides.
                submitted = true;

                // Keeps the current history vector reference, so the score average uses the frames
                // present when the button was pressed.
                Vector recentFacesList = livenessDetector.recentFaces;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PassiveFaceDetectionActivity.this);
                alertDialog.setMessage("Do you want to submit data for training?");
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                livenessDetector.recentFaces = recentFacesList;
                                float livenessSum = 0;
                                float count = 0;

                                // Averages only positive scores. For example, recent scores of
                                // 0.92, 0 and 0.96 give (0.92 + 0.96) / 2 = 0.94, which is real at
                                // the default 0.90 threshold. An empty or null history gives 0,
                                // which is reported as not detected.
                                if (recentFacesList != null && recentFacesList.size() > 0) {
                                    for (int i = 0; livenessDetector.recentFaces.size() > i; i++) {
                                        float score = ((FaceProcessor.FrameRecord) livenessDetector.recentFaces.get(i)).getLivenessScore();
                                        if (score > 0.0f) {
                                            livenessSum += score;
                                            count++;
                                        }
                                    }
                                }
                                float score = 0.0f;
                                if (count > 0) {
                                    score = livenessSum / count;
                                }
                                lastScore = score;
                                // The averaged score takes the same paths as an automatic verdict:
                                // success reporting, or the retry-aware not-detected handling.
                                if (isRealFace(score)) {
                                    finishWithSuccess();
                                } else {
                                    handleLiveFaceNotDetected();
                                }
                            }
                        }
                );
                alertDialog.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // directly cancel the operation without showing any preview
                                cancelOperation();
                            }
                        }
                );
                alertDialog.create().show();

            }

        });

        Typeface typeface = Typeface.DEFAULT;

        if ("SANS_SERIF".equalsIgnoreCase(typefaceType)) {

            typeface = Typeface.SANS_SERIF;

        } else if ("SERIF".equalsIgnoreCase(typefaceType)) {

            typeface = Typeface.SERIF;

        } else if ("MONOSPACE".equalsIgnoreCase(typefaceType)) {

            typeface = Typeface.MONOSPACE;

        } else if ("DEFAULT_BOLD".equalsIgnoreCase(typefaceType)) {

            typeface = Typeface.DEFAULT_BOLD;

        }

        messageTextView.setTypeface(typeface, typefaceStyle);
        messageTextView.setTextColor(Color.parseColor("#" + hintTextColor));
        messageTextView.setAlpha(hintTextAlpha);

        if (!StringHelper.isBlank(hintTextSize)) {

            messageTextView.setTextSize(Float.valueOf(hintTextSize));
        }
    }


    private void initPlaceholder() {

    }

    /**
     * Each message prefers a non-blank SDK label for its key and otherwise falls back to the
     * bundled string resource of the same name.
     */
    private void loadLabels() {

        tooMuchLightMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error")) ? ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error") : getString(R.string.fd_too_much_ligth_error);
        lookStraightMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_look_straight_msg")) ? ImageProcessingSDK.getLabelForKey("fd_look_straight_msg") : getString(R.string.fd_look_straight_msg);
        modelDownloadingMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_face_model_downloading")) ? ImageProcessingSDK.getLabelForKey("fd_face_model_downloading") : getString(R.string.fd_face_model_downloading);
        frameFaceInsideMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_frame_face_inside")) ? ImageProcessingSDK.getLabelForKey("fd_frame_face_inside") : getString(R.string.fd_frame_face_inside);
        tooDarkMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_too_dark_error")) ? ImageProcessingSDK.getLabelForKey("fd_too_dark_error") : getString(R.string.fd_too_dark_error);
        captureSuccessMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_success_msg")) ? ImageProcessingSDK.getLabelForKey("face_capture_success_msg") : getString(R.string.face_capture_success_msg);
        moveCloserMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_face_closer")) ? ImageProcessingSDK.getLabelForKey("move_face_closer") : getString(R.string.move_face_closer);
        moveAwayMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_face_away")) ? ImageProcessingSDK.getLabelForKey("move_face_away") : getString(R.string.move_face_away);
        moveHeadUpMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_head_up")) ? ImageProcessingSDK.getLabelForKey("move_head_up") : getString(R.string.move_head_up);
        moveHeadDownMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_head_down")) ? ImageProcessingSDK.getLabelForKey("move_head_down") : getString(R.string.move_head_down);
        securityKeyMissingMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_security_key_not_present")) ? ImageProcessingSDK.getLabelForKey("fd_security_key_not_present") : getString(R.string.fd_security_key_not_present);
        faceMaskMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_mask_detected")) ? ImageProcessingSDK.getLabelForKey("face_mask_detected") : getString(R.string.face_mask_detected);
        notInFocusMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_not_in_focus")) ? ImageProcessingSDK.getLabelForKey("face_not_in_focus") : getString(R.string.face_not_in_focus);
        multipleFacesMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("multiple_faces_detected")) ? ImageProcessingSDK.getLabelForKey("multiple_faces_detected") : getString(R.string.multiple_faces_detected);
    }

    /**
     * Tears down the camera, the detector, the init timer and every pending handler callback, then
     * runs onResume to rebuild them. The flag is cleared first, so the rebuilt session does not
     * restart again unless onResume sets it anew.
     */
    private void restartIfPending() {
        if (pendingRestart) {
            pendingRestart = false;
            dismissProgressDialog();
            if (camera != null) {
                camera.stop();
            }
            try {
                livenessDetector.stopDetection();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            cancelInitTimer();
            // Removes the presence indicator loop too. Without this, the onResume call below would
            // start a second loop next to the old one.
            handler.removeCallbacksAndMessages(null);
            onResume();
        }
    }

    private void restartDetection() {
        restartIfPending();
    }

    /**
     * The processed and oval slots often hold the same Bitmap object. The isRecycled checks make
     * the second slot skip a recycle that the first slot already did.
     */
    private void recycleBitmaps() {
        if (FaceDetectionActivity.faceBitmap != null && !FaceDetectionActivity.faceBitmap.isRecycled()) {
            FaceDetectionActivity.faceBitmap.recycle();
            FaceDetectionActivity.faceBitmap = null;
        }
        if (FaceDetectionActivity.processedFaceBitmap != null && !FaceDetectionActivity.processedFaceBitmap.isRecycled()) {
            FaceDetectionActivity.processedFaceBitmap.recycle();
            FaceDetectionActivity.processedFaceBitmap = null;
        }
        if (FaceDetectionActivity.ovalFaceBitmap != null && !FaceDetectionActivity.ovalFaceBitmap.isRecycled()) {
            FaceDetectionActivity.ovalFaceBitmap.recycle();
            FaceDetectionActivity.ovalFaceBitmap = null;
        }
        // Clears all three references even when a bitmap was already recycled elsewhere, so no
        // later screen reads a recycled bitmap.
        FaceDetectionActivity.faceBitmap = null;
        FaceDetectionActivity.processedFaceBitmap = null;
        FaceDetectionActivity.ovalFaceBitmap = null;
    }

    private void stopProgressAnimation() {

        if (progressAnimation != null) {

            progressAnimation.stop();
        }

    }

    private void cancelProcessingTimer() {

        if (processingTimer != null) {

            processingTimer.cancel();
        }

    }

    private void cancelInitTimer() {

        if (initTimer != null) {

            initTimer.cancel();
        }

    }

    /**
     * Dismisses on the UI thread, so callers on any thread can use it. Exceptions, for example
     * from a window that is already gone, are ignored.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Builds a new AnimationDrawable from the configured frame ids on each call and shows it in
     * the face outline image. It does nothing when no frames were configured.
     */
    private void startProgressAnimation() {

        if (!progressFrames.isEmpty() && progressFrames.size() > 0) {

            progressAnimation = new AnimationDrawable();

            for (Object object : progressFrames) {

                int frameRes = (Integer) object;
                // Each frame stays up for progressFrameDelay milliseconds. For example, 4 frames
                // at 500 ms loop every 2 seconds.
                progressAnimation.addFrame(getResources().getDrawable(frameRes), progressFrameDelay);

            }

            faceOutlineImage.setImageDrawable(progressAnimation);
            progressAnimation.start();
        }

    }

    /**
     * Copies the intent extras into fields and into static FaceProcessor and ClientState settings.
     * The FACE_DETECTION_BUNDLE extra must be present, because it is read without a null check.
     */
    public void readIntentExtras() {

        // get bundle object from intent
        detectionMode = (FaceProcessor.CaptureMode) getIntent().getSerializableExtra("APP_MODE");
        detectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        loginId = detectionBundle.getString("loginId", "");
        password = detectionBundle.getString("password", "");
        applicationCode = detectionBundle.getString("applicationCode", "");
        merchantId = detectionBundle.getString("merchantId", "");
        productId = detectionBundle.getString("productId", "");
        productName = detectionBundle.getString("productName", "");
        idServerUrl = detectionBundle.getString("IDServerUrl", "");
        additionalDataJson = detectionBundle.getString("additionalDataJSON", "");

        offlineBackgroundCall = detectionBundle.getBoolean("OFFLINE_BACKGROUND_CALL", offlineBackgroundCall);
        manualCaptureEnabled = detectionBundle.getBoolean("enable_manual_capture_button", manualCaptureEnabled);
        manualCaptureTime = detectionBundle.getInt("manual_capture_time", manualCaptureTime);
        manualCaptureRetryCount = detectionBundle.getInt("manual_capture_retry_count", manualCaptureRetryCount);
        // Retry_Count is a top-level intent extra rather than a bundle key. launchPreview sends it
        // with the same name, so a retried launch carries its count.
        retryCount = getIntent().getIntExtra("Retry_Count", retryCount);
        showPreviewScreen = detectionBundle.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);
        launchFrontCamera = detectionBundle.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);

        backButtonColor = detectionBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = detectionBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);

        instructionBackgroundColor = detectionBundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", instructionBackgroundColor);
        instructionBackgroundAlpha = detectionBundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", instructionBackgroundAlpha);

        headerTextColor = detectionBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextColor);
        headerTextAlpha = detectionBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
        headerTextSize = detectionBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        headerTypefaceType = detectionBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = detectionBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        previewScreenMode = detectionBundle.getString("fd_preview_screen", previewScreenMode);

        capturePreviewInfoColor = detectionBundle.getString("fd_capture_preview_info_color", capturePreviewInfoColor);
        capturePreviewInfoAlpha = detectionBundle.getFloat("fd_capture_preview_info_color_alpha", capturePreviewInfoAlpha);

        headerTextSize = detectionBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        instructionButtonTextSize = detectionBundle.getString("fd_instruction_button_txt_size", instructionButtonTextSize);
        hintTextColor = detectionBundle.getString("fd_passive_text_hint_label_color", hintTextColor);
        hintTextAlpha = detectionBundle.getFloat("fd_passive_text_hint_label_color_alpha", hintTextAlpha);
        hintTextSize = detectionBundle.getString("fd_passive_text_hint_label_size", hintTextSize);
        typefaceType = detectionBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = detectionBundle.getInt("TYPEFACE_STYLE", typefaceStyle);

        faceOutlineColor = detectionBundle.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = detectionBundle.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);

        detectedFaceOutlineColor = detectionBundle.getString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceOutlineColor);
        detectedFaceOutlineAlpha = detectionBundle.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceOutlineAlpha);

        outsideFaceOutlineColor = detectionBundle.getString("OUTSIDE_FACE_OUTLINE_COLOR", outsideFaceOutlineColor);
        outsideFaceOutlineAlpha = detectionBundle.getFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideFaceOutlineAlpha);

        detectedOutsideFaceOutlineColor = detectionBundle.getString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideFaceOutlineColor);
        detectedOutsideFaceOutlineAlpha = detectionBundle.getFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideFaceOutlineAlpha);

        uploadEnvironment = detectionBundle.getString("fd_data_upload_environment", uploadEnvironment);

        // These keys have no default argument, so a missing key yields false or 0 and replaces the
        // field's initial value. For example, SATURATION_VALUE absent gives 0, not 5.
        allowBothCameras = detectionBundle.getBoolean("ALLOW_BOTH_CAMERA");
        enableCropping = detectionBundle.getBoolean("ENABLE_CROPPING");
        saturationValue = detectionBundle.getInt("SATURATION_VALUE");
        uploadFaceData = detectionBundle.getBoolean("UPLOAD_FACE_DATA");
        // Debug-only switch. When doNotCapture is set, uploading is forced on, so the collected
        // frames are always sent for training.
        if (ImageProcessingSDK.isEnableDebug()) {
            doNotCapture = detectionBundle.getBoolean("ENABLE_DONOTCAPTURE");
            if (doNotCapture) {
                uploadFaceData = true;
            }
        }
        enableBgr = detectionBundle.getBoolean("ENABLE_BGR");
        // These are static settings on FaceProcessor and ClientState, so they apply to every
        // processor instance until the next launch overwrites them.
        FaceProcessor.cropFace = enableCropping;
        FaceProcessor.debugLevel = saturationValue;
        FaceProcessor.historyEnabled = uploadFaceData;
        ClientState.enableBgr = enableBgr;

        // A value of 0 or a missing key keeps the current threshold. For example, 92 gives 0.92.
        int threshold = detectionBundle.getInt("PASSIVE_FACEDETECTION_THRESHOLD");
        if (threshold > 0) {
            realThreshold = threshold / 100f;
        }

        int focusThresholdValue = detectionBundle.getInt("FOCUS_THRESHOLD");
        if (focusThresholdValue > 0) {
            focusThreshold = focusThresholdValue / 100f;
        }
        // A missing spoof threshold reads as -1 and keeps the default.
        int spoofthreshold = detectionBundle.getInt("SPOOF_DETECTION_THRESHOLD", -1);
        if (spoofthreshold >= 0) {
            spoofThreshold = spoofthreshold / 100f;
        }
        // Resource ids arrive as decimal strings. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException here.
        String cameraSwitchIcon = detectionBundle.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if (!StringHelper.isBlank(cameraSwitchIcon)) {
            cameraSwitchIconId = Integer.parseInt(cameraSwitchIcon);
        }

        String customUi = detectionBundle.getString("SHOW_CUSTOM_UI", "");
        if (!StringHelper.isBlank(customUi)) {
            // Any non-blank value other than exactly "Y", including "y", turns the custom UI off.
            showCustomUi = customUi.equals("Y");
        }

        String faceOutline = detectionBundle.getString("FACE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(faceOutline)) {
            faceOutlineImageId = Integer.parseInt(faceOutline);
        }

        String outsideOutline = detectionBundle.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(outsideOutline)) {
            outsideOutlineImageId = Integer.parseInt(outsideOutline);
        }

        // Comma-separated resource ids without spaces. For example, "123,456" yields two frames,
        // while in "123, 456" the entry " 456" fails to parse and is skipped.
        String frames = detectionBundle.getString("FACE_PROGRESS_IMAGES", "");
        if (!StringHelper.isBlank(frames)) {
            String[] framesArray = frames.split(",");
            if (framesArray != null && framesArray.length > 0) {
                for (int i = 0; i < framesArray.length; i++) {
                    try {
                        int frame = Integer.parseInt(framesArray[i]);
                        progressFrames.add(Integer.valueOf(frame));
                    } catch (Exception ex) {
                        // skip entries that are not resource ids
                    }
                }
            }
        }

        String frameDelay = detectionBundle.getString("FACE_PROGRESS_BAR_DELAY", "");
        if (!StringHelper.isBlank(frameDelay)) {
            progressFrameDelay = Integer.parseInt(frameDelay);
        }

        String turnArrows = detectionBundle.getString("FACE_TURN_ARROW_LIST", "");
        if (!StringHelper.isBlank(turnArrows)) {

            String[] turnArrowList = turnArrows.split(",");

            // The arrow list is used only when it has exactly four entries. A list of any other
            // length leaves all four ids at -1.
            if (turnArrowList.length == 4) {

                turnArrowFirstId = CommonUtils.parseInt(turnArrowList[0], -1);
                turnArrowSecondId = CommonUtils.parseInt(turnArrowList[1], -1);
                turnArrowThirdId = CommonUtils.parseInt(turnArrowList[2], -1);
                turnArrowFourthId = CommonUtils.parseInt(turnArrowList[3], -1);

                if (turnArrowFirstId > -1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding bounds only fills outHeight without allocating pixels, so the
                    // arrow's height is read cheaply.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), turnArrowFirstId, options);
                    int imageHeight = options.outHeight;
                    turnArrowHeight = (int) dpToPx(getApplicationContext(), imageHeight);
                }
            }

        }

        // A relaunch that has already used up its retries opens with manual capture ready. For
        // example, a limit of 2 and a Retry_Count of 2 qualify here, while the timeout and spoof
        // paths need the count to exceed the limit.
        if (manualCaptureEnabled && retryCount >= manualCaptureRetryCount) {
            manualCaptureReady = true;
        }

    }

    /**
     * A score exactly equal to the threshold counts as real.
     */
    private boolean isRealFace(float lastScore) {
        return lastScore >= realThreshold;
    }

    /**
     * A score exactly equal to spoofThreshold does not count as spoof.
     */
    private boolean isSpoofScore(float score) {
        return score < spoofThreshold;
    }

    /**
     * Shown in realOrSpoofTextView. The label follows only realThreshold, so any score below it
     * reads "Spoof".
     */
    private String scoreLabel(float score) {
        if (isRealFace(score)) {
            return "Real";
        }
        return "Spoof";
    }

    /**
     * Resets the retry count before reporting. sendResponse skips the upload for OPERATION_CANCEL
     * and hands the code straight to the listener, and the screen then finishes.
     */
    private void cancelOperation() {

        retryCount = 0;
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    /**
     * Mirrors handleCaptureTimeout for spoof verdicts: retries are counted only with manual
     * capture enabled, and once they pass the limit the capture button is unlocked instead of
     * reporting failure.
     */
    private void handleLiveFaceNotDetected() {

        if (manualCaptureEnabled) {
            retryCount++;
        }
        if (manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            manualCaptureReady = true;
        } else {
            mCaptureBtn.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        }
    }

    /**
     * Is focused boolean.
     *
     * @param focus the focus score
     * @return the boolean
     */
    public static boolean isFocused(float focus) {
        // Static check shared by other screens. A focus score at or above focusThreshold counts as
        // focused.
        return focus >= focusThreshold;
    }

    /**
     * Send response to caller.
     *
     * @param responseStatusCode the response status code
     */
    public void sendResponse(ResponseStatusCode responseStatusCode) {
        try {
            cancelProcessingTimer();
            // Marking the detector Finished stops onFrameProcessed from entering its Running
            // branch, so the oval and timers stop changing once a result is being reported.
            livenessDetector.currentState.state = FaceProcessor.SessionState.Finished;

            // Uploads at most once per screen, never for a cancel, and only when face data
            // collection is enabled by the bundle or by debug doNotCapture.
            if (ResponseStatusCode.OPERATION_CANCEL != responseStatusCode && uploadFaceData && !uploadStarted) {
                uploadStarted = true;
                Log.d("PassiveFaceDetection", "sendResponseToCaller uploading face data");

                String tempResultLabel = "";

                FaceProcessor.LivenessResult livenessResult = FaceProcessor.LivenessResult.Default;
                // The response code selects the label stored with the upload. Codes other than
                // success, spoof and timeout keep the Default result and an empty label.
                if (ResponseStatusCode.SUCCESS == responseStatusCode) {

                    livenessResult = FaceProcessor.LivenessResult.Real;
                    tempResultLabel = "Real";
                    SessionStore.saveLiveFaceNotDetectedCount(this, 1);

                } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode) {

                    livenessResult = FaceProcessor.LivenessResult.Spoof;
                    tempResultLabel = "Spoof";

                    int liveFaceNotDetectedCount = (SessionStore.getLiveFaceNotDetectedLimit(this) + 1);
                    SessionStore.saveLiveFaceNotDetectedCount(this, liveFaceNotDetectedCount);

                } else if (ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {

                    livenessResult = FaceProcessor.LivenessResult.Timeout;
                    tempResultLabel = "Timeout";

                }


                final String resultLabel = tempResultLabel;


                // The detector carries its result and average score into the upload task, which is
                // given the detector itself.
                livenessDetector.setResultLabel(livenessResult);
                livenessDetector.setLivenessAverage(lastScore);

                if (!keepTrainingData) {
                    livenessDetector.eventHistory = livenessDetector.recentFaces;
                }
                uploadFaceZip(resultLabel);
            }
            // Reporting happens on the UI thread because every branch touches views or starts
            // activities.
            runOnUiThread(new Runnable() {
                @Override
                public void run() { // run using UI Thread

                    if (ResponseStatusCode.SUCCESS == responseStatusCode) {
                        headerMessagesLayout.setVisibility(View.VISIBLE);
                        headerMessagesLayout.setBackground(getDrawable(R.drawable.background_success_message_style));

                        successShown = true;
                        messageTextView.setText(captureSuccessMsg);
                        ovalView.outsidePaint.setColor(Color.parseColor("#" + detectedOutsideFaceOutlineColor));
                        ovalView.outsidePaint.setAlpha((int) (255 * detectedOutsideFaceOutlineAlpha));

                        // With preview enabled, the preview screen takes over storing and
                        // reporting. Otherwise the images are stored and the listener is called
                        // here.
                        if (showPreviewScreen) {

                            launchPreview(responseStatusCode);

                        } else {
                            try {
                                // If storing fails, the method reports IMAGE_NOT_CAPTURED through
                                // itself. That second call goes straight to the listener, and this
                                // branch then finishes.
                                FaceImagePreviewActivity.storeResultImages(PassiveFaceDetectionActivity.this, FaceDetectionActivity.faceBitmap, FaceDetectionActivity.processedFaceBitmap, FaceDetectionActivity.ovalFaceBitmap, autoCapture ? "Y" : "N");
                            } catch (IOException ex) {
                                DebugLogger.log("PassiveFaceDetection", "confirmButton storeResultImages Exc: " + ex.getMessage());
                                sendResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                                finish();
                                return;
                            }

                            SessionStore.appendImageMetadata("selfie", imageConfigData);
                            HashMap<String, String> imagesMap = new HashMap<>();

                            // The result map holds the three face images from the session store
                            // plus the auto-capture flag as "Y" or "N".
                            imagesMap.put(FaceImageType.FACE.getFaceImageType(), SessionStore.getDecryptedFaceData());
                            imagesMap.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), SessionStore.getProcessedFaceData());
                            imagesMap.put(FaceImageType.OVAL_FACE.getFaceImageType(), SessionStore.getOvalFaceData());
                            imagesMap.put("Is_Auto_Capture", !autoCapture ? "N" : "Y");

                            if (offlineBackgroundCall) {
                                new FaceDataUploadTask(PassiveFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, successCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }

                            AnalyticsManager.getInstance(PassiveFaceDetectionActivity.this).logSelfieCaptureEvent(AnalyticsEventStatus.SUCCESS, AnalyticsEvents.SelfieCaptureEventDescription.FACE_DETECTED, new HashMap<String, String>());

                            // Prefers the image processing response listener and otherwise falls
                            // back to the SDK response listener, treated as a
                            // FaceDetectionListener.
                            if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(imagesMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            } else {

                                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(imagesMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            }

                            finish();
                        }
                    } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                        // offlineCallSent limits the background call to one per screen, even if
                        // both a spoof and a timeout are reported.
                        if (offlineBackgroundCall && !offlineCallSent) {
                            offlineCallSent = true;
                            new FaceDataUploadTask(PassiveFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, successCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }

                        if (previewScreenMode.equalsIgnoreCase("ENABLE") || previewScreenMode.equalsIgnoreCase("ENABLE_WHEN_FAILED")) {
                            // Face bitmaps are recycled before a failed result opens the preview,
                            // so that screen receives no face images for a failure.
                            recycleBitmaps();
                            launchPreview(responseStatusCode);

                        } else {

                            // without a preview screen both failures are reported as live face not detected
                            if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                            } else {

                                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                            }

                            finish();
                        }

                    } else {

                        // Cancel, image-not-captured and any other code go straight to the
                        // listener with an empty map. Finishing is left to the caller.
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(responseStatusCode));
                        } else {

                            ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(responseStatusCode));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void finishWithSuccess() {
        // Set before reporting, so an onResult that arrives while the report is in progress sees
        // it and does not report success a second time.
        successCallback = true;
        if (manualCaptureEnabled) {
            retryCount++;
        }
        sendResponse(ResponseStatusCode.SUCCESS);
    }

    /**
     * Has permissions boolean.
     *
     * @param context     the context
     * @param permissions the permissions
     * @return the boolean
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns true when every listed permission is granted. A null context, a null array or an
        // empty array also returns true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Builds a camera into cameraView with the same resolution, focus, flash, sensitivity and JPEG
     * settings as cameraConfigBuilder, plus the chosen lens and logging to logcat and a file.
     * Callers must create frameProcessor first, because its lens flag is set here.
     */
    private Fotoapparat createCamera(boolean frontCamera) {

        frontCameraActive = frontCamera;
        frameProcessor.isFrontCamera = frontCamera;
        Function1 lensPosition = frontCamera ? LensPositionSelectorsKt.front() : LensPositionSelectorsKt.back();

        return Fotoapparat
                .with(this)
                .into(cameraView)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
                .previewResolution(AspectRatioSelectorsKt.standardRatio(new Function1<Iterable<? extends Resolution>, Resolution>() {
                    @Override
                    public Resolution invoke(
                            final Iterable<? extends Resolution> resolutions) {
                        // pick the preview resolution closest to 640x480
                        Resolution target = resolutions.iterator().next();
                        for (Resolution res : resolutions) {
                            if (Math.abs(res.getArea() - (640 * 480)) < Math.abs(target.getArea() - (640 * 480))) {
                                target = res;
                            }
                        }
                        Log.d("PassiveFaceDetection", "Setting preview resolution to: " + target);
                        return target;
                    }
                }))
                .lensPosition(lensPosition)
                .focusMode(
                        SelectorsKt.firstAvailable(
                                FocusModeSelectorsKt.continuousFocusVideo(),
                                FocusModeSelectorsKt.autoFocus(),
                                FocusModeSelectorsKt.fixed()
                        )
                )
                .flash(
                        SelectorsKt.firstAvailable(
                                FlashSelectorsKt.off(),
                                FlashSelectorsKt.torch()
                        )
                )
                .sensorSensitivity(DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(frameProcessor)
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                .build();

    }

    @Override
    public void onSessionEnd() {
    }

    /**
     * Per-frame path: it waits for models, rates lighting, pose and darkness, passes frames with
     * faces to the detector, and posts the hint text and overlay updates to the UI thread.
     */
    @Override
    public void onFrameProcessed(InputImage image, List faces, Bitmap croppedFrame) {
        if (submitted) {
            return;
        }
        HashMap<String, String> additionalResults = new HashMap<>();
        // Records the capture start time once per session. buildImageConfig and launchPreview
        // reset it.
        if (CommonUtils.getCapturestarttime() == 0L) {
            CommonUtils.setCapturestarttime();
        }
        // Hidden on every frame. The posted UI update shows it again only while manual capture is
        // ready and the face sits inside the oval.
        mCaptureBtn.setVisibility(View.INVISIBLE);
        // Until a model is available, frames are dropped. If a public key has since been stored,
        // the detection pipeline is restarted so the models can load.
        if (!ImageProcessingSDK.isModelDownloaded && !livenessDetector.passiveModelDownloaded) {
            if (!StringHelper.isBlank(SessionStore.loadFacePreviousPublicKey(this))) {
                Log.d("PassiveFaceDetection", "Key received ...restarting face detection");
                restartDetection();
            }
            return;
        }
        // Once models are available, a restart left pending from onResume happens on this frame.
        restartIfPending();


        // Brightness is judged on the cropped frame against a fixed threshold of 250 and the
        // configured debug level.
        boolean isLightCorrect = faceAnalyzer.analyzeBrightness(croppedFrame, 250, FaceProcessor.debugLevel);

        boolean isEulerAngleCorrect = faceAnalyzer.checkFacePose(faces);

        boolean isDarknessExceed = faceAnalyzer.checkFaceRegion(image, faces, croppedFrame);

        additionalResults.put("isLightCorrect", String.valueOf(isLightCorrect));

        additionalResults.put("isEulerAngleCorrect", String.valueOf(isEulerAngleCorrect));

        additionalResults.put("isDarknessExceed", String.valueOf(isDarknessExceed));

        boolean faceTooClose = false;

        boolean faceTooFar;

        if (!isLightCorrect) {
            lightIncorrectCount++;
        } else {
            // After a bad-light run, good frames keep counting up to 10 before the count resets,
            // so the warning does not flicker. For example, 6 bad frames give 6; the next good
            // frames give 7, 8, 9 and 10, which still show the hint, and the one after that resets
            // to 0. A count of 3 or less resets at once.
            if (lightIncorrectCount > 3 && lightIncorrectCount < 10) {
                lightIncorrectCount = lightIncorrectCount + 1;
            } else {
                lightIncorrectCount = 0;
            }
        }

        // Raises the priority of the thread delivering frames, which is the thread that calls the
        // detector below.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (!faces.isEmpty()) {
            noFaceFrameCount = 0;
            // Only frames with at least one face reach the detector. The presence timestamp is
            // refreshed here, so the indicator shows online.
            livenessDetector.processFrame(image, faces, faceAnalyzer, croppedFrame);
            startTime = System.currentTimeMillis();
            // A face that fills the coverage but spills outside the oval is too close.
            // Insufficient coverage means too far. With no faces, neither hint applies.
            if (!livenessDetector.allInsideOval && livenessDetector.coverageFull) {
                faceTooClose = true;
            }
            faceTooFar = !livenessDetector.coverageSufficient;
        } else {
            // Fires only on the second consecutive empty frame. Longer gaps do not clear the
            // history again until a face has been seen in between.
            if (++noFaceFrameCount == 2) {
                if (livenessDetector != null && livenessDetector.recentFaces != null) {
                    Log.d("PassiveFaceDetection", "FACE clear history : " + noFaceFrameCount);
                    livenessDetector.clearHistory();
                }
            }
            faceTooFar = false;
        }

        final boolean finalFaceTooClose = faceTooClose;
        final boolean finalFaceTooFar = faceTooFar;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String detectionMessage;

                // Hints are ranked: too much light, then multiple faces, then head pose, then
                // darkness, then too close, then too far. Only the first matching hint is shown.
                if (lightIncorrectCount > 5) {
                    detectionMessage = "" + tooMuchLightMsg;
                } else if (faces.size() > 1) {
                    detectionMessage = "" + multipleFacesMsg;
                } else if (!isEulerAngleCorrect) {
                    if (faceAnalyzer.headTooLow) {
                        detectionMessage = "" + moveHeadDownMsg;
                    } else if (faceAnalyzer.headTooHigh) {
                        detectionMessage = "" + moveHeadUpMsg;
                    } else {
                        detectionMessage = "" + lookStraightMsg;
                    }
                } else if (isDarknessExceed) {
                    detectionMessage = "" + tooDarkMsg;
                } else if (finalFaceTooClose) {
                    detectionMessage = "" + moveAwayMsg;
                } else if (finalFaceTooFar) {
                    detectionMessage = "" + moveCloserMsg;
                } else {
                    detectionMessage = "";
                }

                String temp_detectionMessage = detectionMessage;
                // without a detection message, only every other frame updates the header
                boolean shouldShowDetectionMessage;
                if (++messageToggleCounter == 2) {
                    messageToggleCounter = 0;
                    shouldShowDetectionMessage = false;
                } else {
                    shouldShowDetectionMessage = true;
                }

                if (!StringHelper.isBlank(temp_detectionMessage)) {

                    shouldShowDetectionMessage = true;
                }

                // Debug builds append the brightness, pose, mask and focus figures, so the header
                // shows data even when there is no hint.
                if (ImageProcessingSDK.isEnableDebug()) {

                    String additionalFrameInfo = "Mean: " + String.format("%.2f", faceAnalyzer.meanBrightness) +
                            "\n% Above: " + String.format("%.2f", faceAnalyzer.brightPercent) + "% Thresh: " +
                            String.format("%.2f", faceAnalyzer.adjustedThreshold) + "\n Dark: " +
                            String.format("%.2f", faceAnalyzer.darkPercent) + "\n Y: " +
                            String.format("%.2f", faceAnalyzer.headYaw) + " Nose top%: " +
                            String.format("%.2f", faceAnalyzer.noseBaseRatio) +
                            "\n Face Mask Score: " + String.format("%.2f", maskScore) +
                            "\n Face Focus Score: " + String.format("%.2f", focusScore);

                    temp_detectionMessage = !StringHelper.isBlank(temp_detectionMessage) ? (temp_detectionMessage + "\n" + additionalFrameInfo) : additionalFrameInfo;

                }


                // The success message stays in place, because hints are not written once success
                // has been shown.
                if (shouldShowDetectionMessage && !TextUtils.isEmpty(temp_detectionMessage) && !successShown) {

                    messageTextView.setText(temp_detectionMessage);
                    headerMessagesLayout.setBackground(getDrawable(R.drawable.background_message_style));
                    headerMessagesLayout.setVisibility(View.VISIBLE);
                    additionalResults.put("Screen shown error message", temp_detectionMessage);

                } else if (TextUtils.isEmpty(temp_detectionMessage)) {
                    // With nothing to show, the header is hidden rather than left with a stale
                    // hint.
                    headerMessagesLayout.setVisibility(View.INVISIBLE);
                }

                try {

                    Log.d("PassiveFaceDetection", "onFaceProcessed");
                    // A mask or out-of-focus frame skips the oval and capture logic and shows its
                    // own message instead.
                    if (!livenessDetector.maskDetected && !livenessDetector.outOfFocus) {

                        // The oval geometry is recomputed each running frame, and its vertical
                        // margin is passed back to the detector, so the detector's inside-oval
                        // test uses the same box that is drawn.
                        if (livenessDetector.getRecentFaceCount() > 1 && livenessDetector.currentState != null && livenessDetector.currentState.state == FaceProcessor.SessionState.Running) {

                            ovalView.setVisibility(View.VISIBLE);
                            float width = (float) ovalView.getWidth();
                            float ovalHeight = width * (4 / 3.0f);
                            float padding = (ovalView.getHeight() - ovalHeight) / 2;
                            float topMargin = (padding + (ovalHeight * livenessDetector.horizontalMargin)) * 100 / ovalView.getHeight();
                            livenessDetector.verticalMargin = topMargin / 100f;

                            ovalView.ovalBounds = new RectF(ovalView.getWidth() * livenessDetector.horizontalMargin,
                                    ovalView.getHeight() * livenessDetector.verticalMargin,
                                    ovalView.getWidth() * (1.0f - livenessDetector.horizontalMargin),
                                    ovalView.getHeight() * (1.0f - livenessDetector.verticalMargin));

                            ovalView.postInvalidate();

                            savedHorizontalMargin = livenessDetector.horizontalMargin;
                            savedVerticalMargin = livenessDetector.verticalMargin;

                            // starting processing after initialized
                            if (!processingStarted) {

                                // The first tracked frame cancels the 15-second init timer and
                                // starts a 20-second processing timer. processingStarted keeps
                                // this from happening again.
                                processingStarted = true;
                                cancelInitTimer();
                                startProcessingTimer(20);
                            }

                            if (FaceProcessor.CaptureMode.LivenessPrediction == detectionMode && livenessDetector.allInsideOval && livenessDetector.coverageSufficient) {

                                // The capture button is offered only after retries have unlocked
                                // manual capture. The frame stored here is the one the button will
                                // save.
                                if (manualCaptureEnabled && manualCaptureReady) {
                                    lastFrameBitmap = croppedFrame;
                                    mCaptureBtn.setVisibility(View.VISIBLE);
                                } else {
                                    mCaptureBtn.setVisibility(View.INVISIBLE);
                                }

                                // The detected outline colour, or the progress animation with
                                // custom images, needs eyes open and a frame the detector marked
                                // usable and accepted.
                                if (livenessDetector.eyesOpen && livenessDetector.frameUsable && livenessDetector.frameAccepted) {

                                    if (showCustomUi && faceOutlineImageId > -1) {

                                        faceOutlineImage.setVisibility(View.VISIBLE);
                                        outsideOutlineImage.setVisibility(View.VISIBLE);
                                        ovalView.setVisibility(View.GONE);
                                        if (progressAnimation == null || !progressAnimation.isRunning()) {
                                            startProgressAnimation();
                                        }
                                    } else {
                                        faceOutlineImage.setVisibility(View.GONE);
                                        outsideOutlineImage.setVisibility(View.GONE);
                                        ovalView.setVisibility(View.VISIBLE);
                                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (255 * detectedFaceOutlineAlpha));
                                    }
                                } else {

                                    if (showCustomUi && faceOutlineImageId > -1) {

                                        faceOutlineImage.setVisibility(View.GONE);
                                        outsideOutlineImage.setVisibility(View.VISIBLE);
                                        ovalView.setVisibility(View.GONE);
                                        stopProgressAnimation();
                                    } else {
                                        faceOutlineImage.setVisibility(View.GONE);
                                        outsideOutlineImage.setVisibility(View.GONE);
                                        ovalView.setVisibility(View.VISIBLE);
                                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));
                                    }

                                }

                            } else {

                                if (showCustomUi && faceOutlineImageId > -1) {

                                    faceOutlineImage.setVisibility(View.GONE);
                                    outsideOutlineImage.setVisibility(View.VISIBLE);
                                    ovalView.setVisibility(View.GONE);

                                    stopProgressAnimation();

                                } else {

                                    faceOutlineImage.setVisibility(View.GONE);
                                    outsideOutlineImage.setVisibility(View.GONE);
                                    ovalView.setVisibility(View.VISIBLE);
                                    ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));
                                }

                            }

                            // After more than five recent faces, the real/spoof label is shown
                            // only while the face fits the oval. onResult acts only while that
                            // label is visible.
                            if (livenessDetector.getRecentFaceCount() > 5) {

                                if (FaceProcessor.CaptureMode.LivenessPrediction == detectionMode && livenessDetector.allInsideOval && livenessDetector.coverageSufficient) {
                                    realOrSpoofTextView.setVisibility(View.VISIBLE);
                                } else {
                                    realOrSpoofTextView.setVisibility(View.INVISIBLE);
                                }

                            }

                        } else {

                            // Once tracking has started, losing the running state puts the overlay
                            // back to its undetected look and hides the real/spoof label.
                            if (processingStarted) {

                                if (showCustomUi && faceOutlineImageId > -1) {

                                    faceOutlineImage.setVisibility(View.GONE);
                                    outsideOutlineImage.setVisibility(View.VISIBLE);
                                    ovalView.setVisibility(View.GONE);

                                    stopProgressAnimation();
                                } else {

                                    faceOutlineImage.setVisibility(View.GONE);
                                    outsideOutlineImage.setVisibility(View.GONE);

                                    if (noFaceFrameCount == 0) {

                                        ovalView.setVisibility(View.VISIBLE);
                                    } else {
                                        ovalView.setVisibility(View.VISIBLE);
                                    }
                                    ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));

                                    realOrSpoofTextView.setVisibility(View.INVISIBLE);
                                }
                            }

                        }

                    } else {
                        // When maskDetected is set, the face mask message is shown. In debug
                        // mode, the mask and focus scores are added to the message.
                        if (livenessDetector.maskDetected) {
                            Log.d("PassiveFace", "Mask Detetected condition.");
                            additionalResults.put("Face mask detected score", "" + livenessDetector.latestFocusScore);
                            String maskDetectionMsg = faceMaskMsg;
                            if (ImageProcessingSDK.isEnableDebug()) {
                                maskDetectionMsg += "\nFace Mask Score: " + String.format("%.2f", livenessDetector.latestMaskScore)
                                        + "\n Face Focus Score: " + String.format("%.2f", livenessDetector.latestFocusScore);
                            }

                            messageTextView.setText(maskDetectionMsg);
                            headerMessagesLayout.setVisibility(View.VISIBLE);

                            ovalView.postInvalidate();

                            ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));

                        } else if (livenessDetector.outOfFocus) {
                            Log.d("PassiveFace", "Not In Focus.");
                            additionalResults.put("Face not in focus score", "" + livenessDetector.latestFocusScore);
                            String notInFocusMsgFull = notInFocusMsg;
                            if (ImageProcessingSDK.isEnableDebug()) {
                                notInFocusMsgFull += "\nFace Mask Score: " + String.format("%.2f", livenessDetector.latestMaskScore)
                                        + "\n Face Focus Score: " + String.format("%.2f", livenessDetector.latestFocusScore);
                            }

                            messageTextView.setText(notInFocusMsgFull);

                            headerMessagesLayout.setVisibility(View.VISIBLE);

                            ovalView.postInvalidate();

                            ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));
                        }
                    }

                } catch (IndexOutOfBoundsException ex) {

                }

            }
        });

        // Logs this frame's check results as an in-progress selfie event.
        AnalyticsManager.getInstance(this).logSelfieCaptureEvent(AnalyticsEventStatus.IN_PROGRESS, AnalyticsEvents.SelfieCaptureEventDescription.FACE_DETECTED, additionalResults);
    }

    /**
     * Does nothing in doNotCapture mode. Otherwise, after the given seconds (15 from onResume, so
     * 15000 ms with one tick per second), the capture times out unless a face has been tracked by
     * then.
     */
    private void startInitTimer(int seconds) {
        if (doNotCapture) {
            return;
        }
        initTimer = new CountDownTimer(seconds * 1000, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("PassiveFaceDetection", "Timer:: init seconds remaining: " + millisUntilFinished / 1000L);
            }

            @Override
            public void onFinish() {
                Log.d("PassiveFaceDetection", "Timer:: init done!");
                if (!processingStarted) {
                    handleCaptureTimeout();
                }
            }
        }.start();
    }

    /**
     * Handles one liveness result on the UI thread. Apart from the debug score text, it acts only
     * while the real/spoof label is visible, and it turns a real score with a saved frame into
     * success, or a spoof score into the not-detected path.
     */
    @Override
    public void onResult(final float rawScore, final float score, final String originalFile,
                         final Rect rect, final boolean allSuccessful, final float maskScore, final float focusScore) {
        runOnUiThread(() -> {

            livenessTextView.setText(String.format("%.4f", score));
            if (realOrSpoofTextView.getVisibility() == View.VISIBLE) {
                String scoreLabel = scoreLabel(score);
                final int scoreColor = selectOutlineColor(score);
                final boolean realFace;
                // The latest mask and focus scores are kept for the debug text and the image
                // config.
                this.maskScore = maskScore;
                this.focusScore = focusScore;
                if (isRealFace(score)) {
                    // A real score counts only when the processor also supplied a saved frame
                    // file. Without a file the label is forced to "Spoof" and the outline returns
                    // to the undetected colour.
                    if (!StringHelper.isBlank(originalFile)) {
                        livenessScore = score;
                        realFace = true;
                    } else {
                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));
                        realFace = false;
                        scoreLabel = "Spoof";
                    }
                } else {
                    realFace = false;
                }
                if (showLivenessText) {
                    realOrSpoofTextView.setText(scoreLabel);
                    realOrSpoofTextView.setTextColor(scoreColor);
                } else {
                    realOrSpoofTextView.setText("");

                }

                // No verdict is taken until the processor reports that all its checks succeeded
                // for this result.
                if (allSuccessful) {
                    if (realFace) {

                        if (showCustomUi && faceOutlineImageId > -1) {

                            faceOutlineImage.setVisibility(View.VISIBLE);
                            outsideOutlineImage.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);

                            stopProgressAnimation();
                            startProgressAnimation();
                        } else {
                            faceOutlineImage.setVisibility(View.GONE);
                            outsideOutlineImage.setVisibility(View.GONE);
                            ovalView.setVisibility(View.VISIBLE);
                            ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (255 * detectedFaceOutlineAlpha));
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Decodes the saved frame in ARGB_8888. If decoding fails and returns
                        // null, no images are stored and no verdict is reported for this result.
                        Bitmap bitmap = BitmapFactory.decodeFile(originalFile, options);
                        if (bitmap != null) {

                            // A cropped face becomes both the oval and the processed image.
                            // Otherwise the full decoded frame is used for both.
                            Bitmap croppedFaceBitmap = cropFaceImage(bitmap);

                            try {

                                PreferenceUtils.setPreference(this, "FACE_IMAGE_DATA", PreferenceUtils.getPreference(Idm.getActivity(), "FACE_IMAGE_DATA", ""));

                                if (croppedFaceBitmap != null) {

                                    FaceDetectionActivity.ovalFaceBitmap = croppedFaceBitmap;
                                    FaceDetectionActivity.processedFaceBitmap = croppedFaceBitmap;

                                } else {

                                    FaceDetectionActivity.ovalFaceBitmap = bitmap;
                                    FaceDetectionActivity.processedFaceBitmap = bitmap;

                                }
                                imageConfigData = buildImageConfig("" + score, String.valueOf(CommonUtils.getEndTime()),
                                        ClientState.getLocation(), ClientState.getTimezone(), "" + this.maskScore, CommonUtils.getCapturetime(), rect, "" + this.focusScore);

                                // Reports success once per screen, and not in doNotCapture mode.
                                // The score that triggered it becomes lastScore for the upload.
                                if (!successCallback && !doNotCapture) {
                                    lastScore = score;
                                    finishWithSuccess();
                                }

                            } catch (Exception ex) {
                                DebugLogger.log("PassiveFaceDetection", "onCameraFrame storeResultImages Exc: " + ex.getMessage());
                                // Any failure while storing the images cancels the session rather
                                // than leaving it half finished.
                                cancelOperation();
                            }
                        }
                    } else {

                        // give scores just below the real threshold a few more frames before judging
                        if (score > realThreshold - 0.1 && nearThresholdCount <= 10) {
                            // With realThreshold 0.90, a score of 0.85 is above 0.80, so it is
                            // counted instead of judged, up to 11 times while the count runs from
                            // 0 to 10. A score of 0.75 goes straight to the spoof check.
                            ++nearThresholdCount;
                        } else if (isSpoofScore(score)) {
                            // Empties the face image cache before reporting a spoof, so no images
                            // from the rejected attempt remain.
                            FormKeyManager.faceImageCache.clear();
                            if (!doNotCapture) {
                                lastScore = score;
                                handleLiveFaceNotDetected();
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Returns the detected face outline colour with its alpha for a real score, and the undetected
     * face outline colour with its alpha in every other case.
     */
    private int selectOutlineColor(float score) {
        // The detected-face colour is used only for a real score while maskDetected is not set.
        if (isRealFace(score) && !livenessDetector.maskDetected) {
            return ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (255 * detectedFaceOutlineAlpha));
        } else {
            return ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (255 * faceOutlineAlpha));
        }
    }

    protected void uploadFaceZip(String resultLabel) {

        String FF_DATA_UPLOAD_URL = "";
        String FF_DATA_UPLOAD_USERNAME = "";
        String FF_DATA_UPLOAD_PASSWORD = "";
        String FF_DATA_UPLOAD_MERCHANT_ID = "";
        String FF_DATA_UPLOAD_APP_ID = "";
        // Every environment reads the upload URL from the stored previous-URL preference. Only the
        // credential strings differ between environments.
        if (uploadEnvironment.equalsIgnoreCase("DEMO")) {

            FF_DATA_UPLOAD_URL = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            FF_DATA_UPLOAD_USERNAME = "<upload-username>";
            FF_DATA_UPLOAD_PASSWORD = "<demo-upload-password>";
            FF_DATA_UPLOAD_MERCHANT_ID = "<demo-merchant-id>";
            FF_DATA_UPLOAD_APP_ID = "<demo-app-id>";

        } else if (uploadEnvironment.equalsIgnoreCase("UAT")) {

            FF_DATA_UPLOAD_URL = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            FF_DATA_UPLOAD_USERNAME = "<uat-upload-username>";
            FF_DATA_UPLOAD_PASSWORD = "<uat-upload-password>";
            FF_DATA_UPLOAD_MERCHANT_ID = "<uat-merchant-id>";
            FF_DATA_UPLOAD_APP_ID = "<uat-app-id>";

        } else if (uploadEnvironment.equalsIgnoreCase("KYC")) {

            FF_DATA_UPLOAD_URL = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            FF_DATA_UPLOAD_USERNAME = "<upload-username>";
            FF_DATA_UPLOAD_PASSWORD = "<kyc-upload-password>";
            FF_DATA_UPLOAD_MERCHANT_ID = "<kyc-merchant-id>";
            FF_DATA_UPLOAD_APP_ID = "<kyc-app-id>";

        }

        // Each upload gets a new transaction id. The task is given the detector, which holds the
        // frame history and result label set in sendResponse.
        new GteEngineUploadFaceZipTask(getApplicationContext(), FF_DATA_UPLOAD_URL, FF_DATA_UPLOAD_USERNAME, FF_DATA_UPLOAD_PASSWORD, FF_DATA_UPLOAD_MERCHANT_ID, generateTransactionId(), FF_DATA_UPLOAD_APP_ID, resultLabel, livenessDetector, uploadEnvironment).execute(new String[0]);
    }

    /**
     * Opens the preview at most once and never in doNotCapture mode. This screen finishes in every
     * case, including when no preview opens.
     */
    private void launchPreview(ResponseStatusCode responseStatusCode) {

        CommonUtils.setCapturestarttimeNull();

        if (!doNotCapture && !previewStarted) {
            previewStarted = true;
            Intent intent = new Intent(this, FaceImagePreviewActivity.class);

            // The preview receives the original bundle with the retry type, the success flag and a
            // passive detection marker added.
            detectionBundle.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
            detectionBundle.putBoolean("IS_SUCCESS_CALL_BACK", successCallback);
            detectionBundle.putBoolean("IS_PASSIVE_FACE_DETECTION", true);
            intent.putExtra("FACE_DETECTION_BUNDLE", detectionBundle);
            intent.putExtra("IMAGE_CONFIG_DATA", imageConfigData.toString());
            // The retry count and auto-capture flag travel as top-level extras, which matches how
            // readIntentExtras reads Retry_Count.
            intent.putExtra("Retry_Count", retryCount);
            intent.putExtra("Is_Auto_Capture", autoCapture ? "Y" : "N");
            intent.putExtra("Response_Status_Code", responseStatusCode);
            startActivity(intent);

        }

        finish();

    }


    /**
     * Builds the image metadata JSON with every value stored as a string. Blank scores and a
     * missing operation time are left out, the capture time is included only when positive, and
     * the detection method is always "Passive".
     */
    public static JSONObject buildImageConfig(String avg_score, String operationTime,
                                              String operationId, String operationIdType, String maskScore, long captureTime
            , Rect faceBox, String faceFocusScore) {

        // Resets the capture start time, so the next capture measures its duration from scratch.
        CommonUtils.setCapturestarttimeNull();
        JSONObject out = new JSONObject();
        try {
            if (!StringHelper.isBlank(avg_score)) {
                out.put("avg_score", avg_score);
            }
            if (!StringHelper.isBlank(maskScore)) {
                out.put("faceMaskScore", maskScore);
            }
            if (!StringHelper.isBlank(faceFocusScore)) {
                out.put("faceFocusScore", faceFocusScore);
            }
            out.put("face_detection_method", "Passive");
            if (!StringHelper.isBlank(operationTime)) {
                out.put("operationTime", operationTime);
            }
            if (captureTime > 0) {
                out.put("captureTime", String.valueOf(captureTime));
            }
            // The detected rectangle is always written. A null rectangle becomes four "0" values,
            // so readers can rely on the key being present.
            if (faceBox != null) {
                JSONObject faceInfo = new JSONObject();
                faceInfo.put("right", String.valueOf(faceBox.right));
                faceInfo.put("top", String.valueOf(faceBox.top));
                faceInfo.put("left", String.valueOf(faceBox.left));
                faceInfo.put("bottom", String.valueOf(faceBox.bottom));
                out.put("detectedRect", faceInfo);
            } else {
                JSONObject faceInfo = new JSONObject();
                faceInfo.put("right", "0");
                faceInfo.put("top", "0");
                faceInfo.put("left", "0");
                faceInfo.put("bottom", "0");
                out.put("detectedRect", faceInfo);
            }
        } catch (JSONException e) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
        }
        return out;

    }

    /**
     * Trims the camera frame to the part that the screen shows, then paints a tinted snapshot of
     * the oval overlay over it. It needs screenWidth and screenHeight from onCreate and an
     * ovalView that has been laid out.
     */
    private Bitmap cropFaceImage(Bitmap bitmap) {

        // The frame is scaled so that its width matches the screen width. For example, a 480 x 640
        // frame on a 1080 x 1920 screen scales by 2.25 to 1080 x 1440.
        ScaledSize scaledSize = computeScaledSize(screenWidth, screenHeight, bitmap.getWidth(), bitmap.getHeight());
        // With the example above, (1440 - 1920) / 2 gives -240. The rectangle below then spans
        // left 240 and right 1320.
        int horizontalOffset = (int) ((scaledSize.height - screenHeight) / 2d);
        Rect rCamReq = new Rect(-horizontalOffset, 0, scaledSize.width - horizontalOffset, scaledSize.height);

        // Snapshot of the oval view at screen size. It is stretched over the cropped frame below.
        Bitmap ovalSnapshot = captureViewBitmap(ovalView);

        Paint tintPaint = new Paint();
        tintPaint.setColor(Color.parseColor("#" + instructionBackgroundColor));
        tintPaint.setAlpha((int) (255 * instructionBackgroundAlpha));
        // The SRC_ATOP colour filter recolours every non-transparent pixel of the snapshot in the
        // instruction background colour, at the configured alpha.
        tintPaint.setColorFilter(
                new PorterDuffColorFilter(Color.parseColor("#" + instructionBackgroundColor),
                        PorterDuff.Mode.SRC_ATOP));

        Rect rSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect rDst = new Rect(0, 0, ovalSnapshot.getWidth(), ovalSnapshot.getHeight());

        int l = rCamReq.left;
        int t = rCamReq.top;
        int r = rCamReq.right;
        int b = rCamReq.bottom;

        // share of the scaled camera frame that lies outside the screen
        int diffPercentLeft = Math.abs(l) * 100 / r;
        int diffPercentTop = Math.abs(t) * 100 / b;

        // With the example, 240 * 100 / 1320 = 18 percent, so xm = 18 * 480 / 100 = 86. The top
        // offset is 0, so ym = 0.
        int xm = diffPercentLeft * rSrc.right / 100;
        int ym = diffPercentTop * rSrc.bottom / 100;

        // Removes xm pixels from each side and ym from the top and bottom. In the example this
        // gives a 308 x 640 crop starting at x = 86.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, xm, ym, rSrc.right - (xm * 2), rSrc.bottom - (ym * 2));

        // A mutable copy is needed because Canvas can only draw into a mutable bitmap.
        Bitmap result = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Rect rect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

        Canvas c = new Canvas(result);
        // The whole snapshot is scaled into the crop's full bounds, so its aspect ratio follows
        // the crop rather than the screen.
        c.drawBitmap(ovalSnapshot, rDst, rect, tintPaint);

        return result;
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap of the same size. The view must already be laid
     * out, since Bitmap.createBitmap throws on a zero width or height.
     */
    public static Bitmap captureViewBitmap(View middleView) {

        Bitmap bitmap = Bitmap.createBitmap(middleView.getWidth(), middleView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Without a background drawable the bitmap is filled white first, so the result has no
        // transparent areas except those the view itself draws.
        Drawable bgDrawable = middleView.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        middleView.draw(canvas);
        return bitmap;
    }

    /**
     * Scales the original size by currentWidth / originalWidth, keeping the aspect ratio.
     * currentHeight is not used in the calculation.
     */
    private ScaledSize computeScaledSize(int currentWidth, int currentHeight, int originalWidth,
                                         int originalHeight) {

        float baseLine = (float) currentWidth / (float) originalWidth;

        return new ScaledSize((int) (originalWidth * baseLine), (int) (originalHeight * baseLine));

    }

    /**
     * Multiplies by the display density. For example, 24 dp at density 3.0 gives 72 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        return valueInDp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Does nothing in doNotCapture mode. Otherwise, after the given seconds (20 when tracking
     * starts), the session times out unless sendResponse or onPause cancels the timer first.
     */
    private void startProcessingTimer(int seconds) {
        if (doNotCapture) {
            return;
        }
        processingTimer = new CountDownTimer(seconds * 1000, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("PassiveFaceDetection", "Timer:: face processing seconds remaining: " + millisUntilFinished / 1000L);
            }

            @Override
            public void onFinish() {
                Log.d("PassiveFaceDetection", "Timer:: processing done!");
                handleCaptureTimeout();
            }
        }.start();
    }

    /**
     * Holds the width and height produced by computeScaledSize for use in cropFaceImage.
     */
    private class ScaledSize {
        int width, height;

        public ScaledSize(int width2, int height2) {
            width = width2;
            height = height2;
        }
    }
}
