/*
 * Runs a landscape-locked passive face-liveness capture screen. The camera feeds each preview
 * frame to a FrameProcessor2, which calls back into onFrameProcessed. There, lighting, pose and
 * placement are checked, the hint text and oval outline are updated, and frames go on to the
 * FaceProcessor. The FaceProcessor reports liveness scores through onResult, where each score is
 * compared with realThreshold and spoofThreshold. A real result is decoded into
 * FaceDetectionActivity's static bitmaps; a real or spoof verdict then goes to sendResponse, which
 * may upload collected frames. sendResponse then opens FaceImagePreviewActivity or reports images
 * or a status code to the SDK listener, and finishes. Two CountDownTimers end a stalled session
 * with a timeout, and onPause and onResume tear down and rebuild the camera and both processors.
 */
package com.fenmevia.passivefacedetection;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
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

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.selector.LensPositionSelectorsKt;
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

import static io.fotoapparat.log.LoggersKt.fileLogger;
import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusVideo;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.JpegQualitySelectorsKt.manualJpegQuality;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.highestSensorSensitivity;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.lowestSensorSensitivity;

/**
 * The activity is itself the listener for both the frame processor and the face processor, so
 * their results arrive as direct calls on this object. The view changes those callbacks make are
 * posted with runOnUiThread.
 */
public class PassiveFaceDetectionLandscapeActivity extends AppCompatActivity implements FrameProcessor2.FrameAnalysisListener, FaceProcessor.Listener {

    private static final String TAG = "PassiveFaceDetection";

    FrameProcessor2 frameProcessor;

    Fotoapparat camera;

    CameraView cameraView;

    TextView modelLabel;

    private ImageButton captureButton;

    /**
     * Static, so a threshold set by one launch stays in force for later launches whose bundle
     * omits the key. isReal uses score >= realThreshold and isSpoof uses score < spoofThreshold.
     * With spoofThreshold 0.5 and realThreshold 0.9, a score of 0.7 is neither real nor spoof.
     */
    public static float realThreshold = 0.9f;
    public static float spoofThreshold = 0.9f;

    private Bundle extras;

    // load default texts
    private String adjLightMessage;
    private String lookStraightMessage;
    private String modelDownloadingMessage;
    private String frameFaceInsideMessage;
    private String tooDarkMessage;
    private String captureSuccessMessage;
    private String moveCloserMessage;
    private String moveAwayMessage;
    private String moveHeadUpMessage;
    private String moveHeadDownMessage;
    private String securityKeyMessage;
    private String maskDetectedMessage;
    private String notInFocusMessage;
    private String multipleFacesMessage;

    private ProgressDialog progressDialog;
    /**
     * True from onResume until onPause. The presence-indicator runnable only schedules itself
     * again while this is set.
     */
    boolean running = false;

    /**
     * initTimer runs from onResume until the first tracked face starts progress. processingTimer
     * runs from that point on. Both end in onCaptureTimeout when they finish uncancelled.
     */
    private CountDownTimer initTimer;
    private CountDownTimer processingTimer;

    /**
     * Set the first time sendResponse starts a face-data upload, so the upload runs at most once
     * per activity. Once it is set, onPause no longer calls faceProcessor.stopDetection.
     */
    private boolean responseSent;
    /**
     * When false, sendResponse replaces faceProcessor.eventHistory with the recentFaces window
     * just before the upload.
     */
    public static boolean keepHistory;
    /**
     * When false, onResult clears the real/spoof label text instead of showing Real or Spoof.
     */
    public static boolean realThresholdVisible;

    /**
     * Frame kept while manual capture is offered. The capture button crops this bitmap to the oval
     * and sends it to the preview.
     */
    private Bitmap pendingBitmap = null;

    private boolean showCustomUi;

    private RelativeLayout faceDetectionBaseView;
    private ImageView outlineImageView;
    private ImageView outsideOutlineImageView;
    private AnimationDrawable progressAnimation;

    /**
     * Counts onResult calls whose non-real score is above realThreshold - 0.1. The first eleven
     * such calls (count 0 through 10) return early without a spoof check; later ones fall through
     * to isSpoof.
     */
    private int closeToThresholdCount;
    /**
     * Set in onResume when the SDK models are not downloaded yet. restartIfNeeded clears it and
     * rebuilds the session once.
     */
    private boolean needsRestart;
    /**
     * Set on the first frame of a Running session with more than one recent face. It stops
     * initTimer from timing out and ensures processingTimer is started only once.
     */
    private boolean progressStarted = false;
    /**
     * Consecutive frames without a face. It is reset to 0 by any frame with a face and drives
     * history clearing and oval visibility.
     */
    private int noFaceFrames;
    /**
     * Bad-lighting counter with hysteresis. The lighting hint shows while it is above 5.
     */
    private int lightIncorrectCount;

    /**
     * Screen size in pixels, read in onCreate. cropToOval scales captured images against it.
     */
    public static int screenWidth, screenHeight;

    /**
     * Percent of the base view's visible bounds trimmed from each side before the custom outline
     * images are placed. At its default of 0, nothing is trimmed.
     */
    private static int paddingPercent;
    /**
     * When true, vertical padding is a percent of the base view's bottom edge; otherwise it reuses
     * the horizontal padding.
     */
    private boolean useHeightPadding = true;

    // User defined values
    private boolean showPreviewScreen = true;
    private boolean launchFrontCamera = true;
    private boolean allowBothCamera = false;
    private boolean enableCropping = false;
    private int saturationValue = 5; // saturation = debugLevel!
    private boolean uploadFaceData = false;
    private boolean frontCamera;
    /**
     * Debug-only mode, read only when ImageProcessingSDK.isEnableDebug() is true. It shows the
     * Done button, forces uploadFaceData on, and suppresses both timers, automatic success and
     * spoof endings, and the preview launch.
     */
    private boolean doNotCapture = false;

    private boolean enableBgr = false;

    /**
     * Liveness value handed to faceProcessor.setLivenessAverage in sendResponse. It is either the
     * mean from the Done dialog or the single score that ended the session.
     */
    private float averageScore;
    private float realScore;
    private float maskScore;
    private float focusScore;
    /**
     * -1 means the built-in front and back switch icons are used. Any other value is a drawable id
     * that replaces both.
     */
    private int cameraIconResId = -1;
    /**
     * Colours are stored as hex without '#', and each use prefixes '#' for Color.parseColor. Each
     * paired alpha float in 0..1 is scaled to 0..255, so 0.5 becomes 127 after the int cast.
     */
    private String backButtonColor = "487D95";
    private String instructionBackgroundColor = "6EB24C";
    private String headerTextColor = "FFFFFF";
    private String headerTextSize = "";
    private String instructionButtonTextSize = "";
    private String hintTextSize = "";
    private String hintTextColor = "808080";
    private String capturePreviewInfoColor = "FFFFFF";
    private String extraInfo = "";
    private float backButtonAlpha = 1.0f;
    private float instructionBackgroundAlpha = 1.0f;
    private float capturePreviewInfoAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    private float hintTextAlpha = 1.0f;
    /**
     * Capture metadata from buildImageConfig. It goes to the preview as a string extra or, without
     * a preview, to SessionStore under "selfie".
     */
    private JSONObject imageConfig = new JSONObject();

    private LinearLayout headerMessages;

    /**
     * Copy of faceProcessor's margins, taken each time the tracking oval is redrawn.
     */
    private float savedHorizontalMargin = 0.0f, savedVerticalMargin = 0.0f;

    ImageView presenceView;
    /**
     * Constructed with the activity's creating thread, so its runnables run on the main thread.
     * restartIfNeeded removes every callback posted to it.
     */
    Handler handler = new Handler();

    /**
     * Updated on every frame that contains a face. The presence runnable shows online while this
     * is less than a second old.
     */
    long startTime = System.currentTimeMillis();
    TextView livenessView;
    TextView realOrSpoofLabel;
    private ImageButton cameraSwitchButton;
    private Button doneButton;

    OvalView ovalView;

    /**
     * -1 means the OvalView draws the outline. Another value is a drawable id shown in an
     * ImageView when custom UI is on.
     */
    private int outlineImageId = -1;
    private int outsideOutlineImageId = -1;
    /**
     * Integer drawable ids, parsed from a comma-separated extra, that form the progress animation
     * frames.
     */
    private ArrayList progressImageIds = new ArrayList();
    /**
     * Duration in milliseconds of each progress animation frame.
     */
    private int progressDelay = 500;

    private ImageButton backButton;

    /**
     * Drawable ids read from a four-entry comma list. Any other entry count leaves all four at -1.
     */
    private int turnArrowLeftRes = -1;
    private int turnArrowRightRes = -1;
    private int turnArrowUpRes = -1;
    private int turnArrowDownRes = -1;
    private int turnArrowSize;

    FaceProcessor faceProcessor;
    /**
     * The default is replaced in readIntentExtras by the APP_MODE extra. That extra reads as null
     * when it is absent.
     */
    FaceProcessor.CaptureMode appMode = FaceProcessor.CaptureMode.DataCollection;

    /**
     * Set when the Done button is pressed. From then on, onFrameProcessed ignores every frame.
     */
    private boolean confirmPending;
    /**
     * Alternates between 1 and 0, so hint text is refreshed on every other frame unless there is a
     * message.
     */
    int frameToggle;
    /**
     * Ensures launchPreview starts the preview activity at most once.
     */
    boolean resultLaunched;
    int frameCount = 0;

    int permissionRequestCode = 1;
    String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Set by finishWithSuccess. It stops onResult from reporting a second success and is passed to
     * the upload task and the preview.
     */
    private boolean successCallback = false;
    /**
     * offlineBackgroundCall enables a FaceDataUploadTask after the result. offlineCallSent limits
     * the failure-path task to one run.
     */
    private boolean offlineBackgroundCall = false;
    private boolean offlineCallSent = false;

    private TextView insideFrameText;

    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";

    private String additionalDataJson = "";

    private String autoCaptureFlag = "N";
    FaceAnalyzer faceAnalyzer = new FaceAnalyzer();
    /**
     * Manual capture becomes available once retries reach the limit. Example: with a limit of 2, a
     * launch with Retry_Count 2 offers the button from the start. A launch at 0 that times out
     * moves to 1, which is not above 2, so it reports a timeout instead.
     */
    private boolean manualCaptureAvailable = false;
    private boolean isAutoCapture = true;
    private boolean manualCaptureEnabled = false;
    private int manualCaptureTime = 60;
    private int manualCaptureRetryCount = 2;
    private int retryCount = 0;

    /**
     * Controls what happens after a failure. "ENABLE" or "ENABLE_WHEN_FAILED" (any case) opens the
     * preview; any other value reports directly to the listener.
     */
    private String previewScreenMode = "ENABLE";
    /**
     * Typeface names are matched case-insensitively against SANS_SERIF, SERIF, MONOSPACE and
     * DEFAULT_BOLD, and anything else uses DEFAULT. Style is the int passed to setTypeface.
     */
    private int headerTypefaceStyle = 0;
    private int typefaceStyle = 0;
    private String headerTypefaceType = "DEFAULT";
    private String typefaceType = "DEFAULT";

    private String faceOutlineColor = "FF0000";
    private String detectedFaceOutlineColor = "6EB24C";
    private String outsideFaceOutlineColor = "FFFFFF";
    private String detectedOutsideOutlineColor = "FFFFFF";
    private float faceOutlineAlpha = 1.0f;
    private float detectedFaceOutlineAlpha = 1.0f;
    private float outsideOutlineAlpha = 1.0f;
    private float detectedOutsideOutlineAlpha = 1.0f;

    /**
     * Selects the upload target in uploadFaceData: DEMO, UAT or KYC, compared case-insensitively.
     * Any other value sends empty strings.
     */
    private String uploadEnvironment = "KYC";

    /**
     * Used only when switching cameras, and it sets no lens because switchTo supplies one. When
     * this initializer runs, frameProcessor is still null, so the switch handler sets the current
     * processor again before each build.
     */
    private CameraConfiguration.Builder cameraConfigBuilder = CameraConfiguration
            .builder()
            .photoResolution(standardRatio(
                    highestResolution()
            ))
            .previewResolution(standardRatio(
                    new Function1<Iterable<? extends Resolution>, Resolution>() {

                        @Override
                        public Resolution invoke(Iterable<? extends Resolution> iterableResolution) {
                            // The first supported size is the starting candidate. An empty
                            // iterable would make next() throw NoSuchElementException.
                            Resolution closestResolution = iterableResolution.iterator().next();
                            // Pick the supported resolution whose area is closest to 640*480=307200
                            for (Resolution resolution : iterableResolution) {
                                // The strict less-than keeps the earlier size on a tie. Example:
                                // 320x240 (area 76800, off by 230400) beats 1280x720 (area 921600,
                                // off by 614400), and an exact 640x480 wins outright.
                                if (Math.abs(resolution.getArea() - 640 * 480) < Math.abs(closestResolution.getArea() - 640 * 480))
                                    closestResolution = resolution;
                            }

                            Log.d(TAG, "Setting preview resolution to: " + closestResolution);
                            return closestResolution;
                        }
                    }
            ))
            .focusMode(firstAvailable(
                    continuousFocusVideo(),
                    autoFocus(),
                    fixed()
            ))
            .flash(firstAvailable(
                    off(),
                    torch()
            ))
            .sensorSensitivity(DeviceConfig.highSensitivity ?
                    highestSensorSensitivity() : lowestSensorSensitivity())
            .frameProcessor(frameProcessor)
            .jpegQuality(manualJpegQuality(99));

    /**
     * Routes the system back key through the back button's listener, so back reports
     * OPERATION_CANCEL before finishing.
     */
    @Override
    public void onBackPressed() {
        backButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Idm.setActivity(this, true);
        // Blanks the stored frame hashes and face image data so nothing from an earlier capture
        // carries into this one.
        PreferenceUtils.setPreference(Idm.getContext(), "saveHashToPrefs", "");
        PreferenceUtils.setPreference(Idm.getContext(), "frameSHA256List", "");
        PreferenceUtils.setPreference(Idm.getContext(), "Final_Face_Image_Sha256", "");
        PreferenceUtils.setPreference(Idm.getActivity(), "FACE_IMAGE_DATA", "");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.passive_face_detection);
        getSupportActionBar().hide();

        // Loads the downloaded model file names into ClientState. A model that has never been
        // downloaded reads as an empty string.
        ClientState.livenessModelFileName = PreferenceUtils.getPreference(this, FaceLivenessModelDownloadTask.modelFileNameKey, "");
        ClientState.faceMaskModelFileName = PreferenceUtils.getPreference(this, FaceMaskModelDownloadTask.faceMaskModelFileNameKey, "");
        ClientState.focusModelFileName = PreferenceUtils.getPreference(this, FaceFocusModelDownloader.modelFileNameKey, "");

        // Must run before bindViews and onResume, which read the colours, flags and extras it
        // sets. extras is dereferenced at once, so a launch without FACE_DETECTION_BUNDLE throws
        // here.
        readIntentExtras();

        loadLabels();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Pixel dimensions at the current orientation; cropToOval scales against them.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // The permission request is asynchronous. onCreate continues to bind views, and onResume
        // still builds the camera, while the dialog is showing.
        if (!hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }
        bindViews();
        onSetupHook();
        CommonUtils.markStartTime();
    }

    /**
     * Order matters here. Clearing running stops the presence runnable from rescheduling, and
     * dropping frameProcessor forces onResume to build a fresh one. The catch lets a pause go
     * through even if onResume never finished, for example when camera or faceProcessor is still
     * null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            running = false;
            camera.stop();
            if (!responseSent) {
                faceProcessor.stopDetection();
            }
            frameProcessor = null;
            cancelInitTimer();
            cancelProcessingTimer();
            dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new FrameProcessor2 and FaceProcessor on every resume, before buildCamera, which
     * reads frameProcessor. The same path is used by restartIfNeeded, which calls this method
     * directly.
     */
    @Override
    protected void onResume() {
        CommonUtils.setCapturestarttimeNull();
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        try {
            running = true;
            frameProcessor = new FrameProcessor2(this);
            frameProcessor.orientation = getBaseContext().getResources().getConfiguration().orientation;
            Log.e("Orientation", String.valueOf(frameProcessor.orientation));
            faceProcessor = new FaceProcessor(this, appMode, "gs://model-bucket.example", "prd", this);
            ImageProcessingSDK.isEnableDebug();
            // A missing key reads as -1, so an absent extra keeps the processor default, as do
            // other negative values. Example: 75 gives 0.75.
            int eyesOpenThreshold = extras.getInt("EYES_OPEN_THRESHOLD", -1);
            if (eyesOpenThreshold >= 0) {
                faceProcessor.eyeOpenThreshold = eyesOpenThreshold / 100.0f;
            }

            // Posted so it runs after layout, when the oval view has non-zero width and height.
            ovalView.post(new Runnable() {
                @Override
                public void run() {
                    ovalView.getWidth();
                    // Example with a 2000x1000 view and horizontalMargin 0.5: faceHeight is 300,
                    // topGap is 350, and mouthPercent is (350 + 150) * 100 / 1000 = 50.
                    float faceHeight = ovalView.getHeight() * 0.3f;
                    float topGap = (ovalView.getHeight() - faceHeight) / 2.0f;
                    float mouthPercent = (topGap + faceHeight * faceProcessor.horizontalMargin) * 100.0f / ovalView.getHeight();
                    float viewWidth = ovalView.getWidth();
                    // For the same 2000x1000 example, the camera view becomes 2000 * 0.5 * 2/5 =
                    // 400 px wide and 1000 * 0.5 = 500 px tall, centred in its parent.
                    int cameraWidth = (int) (viewWidth * (faceProcessor.horizontalMargin * 2.0f / 5.0f));
                    int cameraHeight = (int) (ovalView.getHeight() * faceProcessor.horizontalMargin);
                    RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(cameraWidth, cameraHeight);
                    cameraParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    cameraView.setLayoutParams(cameraParams);
                    Log.d(TAG, "Setting camera view size " + cameraParams);

                    // Bounds follow the margin. For 2000x1000 at margin 0.5, left = 333.3, top =
                    // 500, right = 1666.7 and bottom = 150.
                    ovalView.ovalBounds = new RectF(
                            ovalView.getWidth() * (faceProcessor.horizontalMargin * 1.0f / 3.0f),
                            ovalView.getHeight() * faceProcessor.horizontalMargin,
                            ovalView.getWidth() * (1.0f - faceProcessor.horizontalMargin * 1.0f / 3.0f),
                            ovalView.getHeight() * 0.15f);
                    ovalView.postInvalidate();

                    RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Debug mode pins the header 20 px from the top and hides the inside-frame
                    // hint. Otherwise the header sits at a third of the mouth line minus 10:
                    // (int)(1000 * 50 / 100) / 3 - 10 = 156 for the example above.
                    if (ImageProcessingSDK.isEnableDebug()) {
                        headerParams.topMargin = 20;
                        insideFrameText.setVisibility(View.INVISIBLE);
                    } else {
                        headerParams.topMargin = (int) (ovalView.getHeight() * mouthPercent / 100.0f) / 3 - 10;
                    }
                    headerParams.leftMargin = 10;
                    headerParams.rightMargin = 10;
                    headerMessages.setLayoutParams(headerParams);
                }
            });

            // buildCamera also records which lens is active in frontCamera and on the frame
            // processor.
            Fotoapparat fotoapparat = buildCamera(launchFrontCamera);
            camera = fotoapparat;
            if (fotoapparat != null) {
                fotoapparat.start();
            }

            // Presence indicator: online while a face was seen within the last second
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long elapsed = Math.abs(System.currentTimeMillis() - startTime);
                    Log.d("Timer", "" + elapsed);
                    if (elapsed < 1000L) {
                        presenceView.setImageResource(android.R.drawable.presence_online);
                    } else {
                        presenceView.setImageResource(android.R.drawable.presence_offline);
                    }
                    // Stops after onPause clears running. restartIfNeeded also removes this
                    // runnable before it re-enters onResume, so two copies never run at once.
                    if (running) {
                        handler.postDelayed(this, 1000L);
                    }
                }
            }, 1000L);

            // Without models, no timer is started. onFrameProcessed later restarts detection, and
            // the next pass through here starts the 15-second init timer.
            if (!ImageProcessingSDK.isModelDownloaded) {
                needsRestart = true;
            } else {
                startInitTimer(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In manual-capture mode a success also counts as an attempt, so the retry count passed on to
     * the preview includes it.
     */
    private void finishWithSuccess() {
        successCallback = true;
        if (manualCaptureEnabled) {
            retryCount++;
        }
        sendResponse(ResponseStatusCode.SUCCESS);
    }

    /**
     * Counts the attempt only in manual-capture mode. When the count passes the limit, the session
     * stays open with manual capture offered instead of reporting. Example: with a limit of 2, a
     * retryCount of 2 becomes 3, which is above 2, so the capture button is offered rather than
     * OPERATION_TIMEOUT.
     */
    private void onCaptureTimeout() {
        if (manualCaptureEnabled) {
            retryCount++;
        }

        if (manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            manualCaptureAvailable = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.OPERATION_TIMEOUT);
        }
    }

    /**
     * Builds "IDMSDK1_" plus epoch milliseconds, then "_" and the hardware id when it is not
     * blank, then "_" and a random suffix. A fresh id is made for every upload.
     */
    public static String createSessionId() {
        String sessionId = "IDMSDK1_" + (new Date()).getTime();
        if (!StringHelper.isBlank(ImageProcessingSDK.getHardwareId())) {
            sessionId = sessionId + "_" + ImageProcessingSDK.getHardwareId();
        }

        sessionId = sessionId + "_" + FormKeyManager.generateRandomSuffix();
        return sessionId;
    }

    /**
     * Depends on colours, flags and ids set by readIntentExtras. Color.parseColor throws
     * IllegalArgumentException if any colour extra is not valid hex.
     */
    private void bindViews() {
        faceDetectionBaseView = findViewById(R.id.face_detection_baseview);
        cameraView = findViewById(R.id.camera_view);
        modelLabel = findViewById(R.id.modelTextView);
        captureButton = findViewById(R.id.capture_btn);
        headerMessages = findViewById(R.id.linear_layout_header_messages);

        doneButton = findViewById(R.id.fd_done_button);
        doneButton.setVisibility(doNotCapture ? View.VISIBLE : View.GONE);

        captureButton.setColorFilter(Color.DKGRAY);
        livenessView = findViewById(R.id.liveness);
        if (ImageProcessingSDK.isEnableDebug()) {
            livenessView.setVisibility(View.VISIBLE);
        } else {
            livenessView.setVisibility(View.GONE);
        }

        realOrSpoofLabel = findViewById(R.id.realOrSpoofView);
        presenceView = findViewById(R.id.presenceView);

        // Created in code and added to the base view only when custom outline images are
        // configured; otherwise they are just hidden.
        outlineImageView = new ImageView(PassiveFaceDetectionLandscapeActivity.this);
        outsideOutlineImageView = new ImageView(PassiveFaceDetectionLandscapeActivity.this);
        backButton = findViewById(R.id.back_img_button);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDetection();
            }
        });

        ovalView = (OvalView) findViewById(R.id.oval);

        // Sets the colours shown before any face is detected. sendResponse and the tracking code
        // switch them to the detected colours later.
        ovalView.outsidePaint.setColor(Color.parseColor("#" + outsideFaceOutlineColor));
        ovalView.outsidePaint.setAlpha((int) (outsideOutlineAlpha * 255));
        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));

        cameraSwitchButton = findViewById(R.id.camera_switch);
        if (allowBothCamera) {
            cameraSwitchButton.setVisibility(View.VISIBLE);
        } else {
            cameraSwitchButton.setVisibility(View.GONE);
        }

        // The flag is flipped before switchTo, and the frame processor is told which lens is active.
        // A custom icon id replaces both built-in front and back icons.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    cameraConfigBuilder.frameProcessor(frameProcessor);
                    if (frontCamera) {
                        frontCamera = false;
                        camera.switchTo(LensPositionSelectorsKt.back(), cameraConfigBuilder.build());
                    } else {
                        frontCamera = true;
                        camera.switchTo(LensPositionSelectorsKt.front(), cameraConfigBuilder.build());
                    }
                    frameProcessor.isFrontCamera = frontCamera;
                    if (cameraIconResId > -1) {
                        cameraSwitchButton.setImageResource(cameraIconResId);
                    } else {
                        if (frontCamera) {
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                        } else {
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Camera switch: " + e);
                }


            }
        });

        if (cameraIconResId > -1) {
            cameraSwitchButton.setImageResource(cameraIconResId);
        } else {
            if (launchFrontCamera) {
                cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
            } else {
                cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
            }
        }

        // DataCollection mode never shows the real/spoof label. The liveness score text follows
        // the debug flag, as set above.
        if (FaceProcessor.CaptureMode.DataCollection == appMode) {
            if (ImageProcessingSDK.isEnableDebug()) {
                livenessView.setVisibility(View.VISIBLE);
            } else {
                livenessView.setVisibility(View.GONE);
            }
            realOrSpoofLabel.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.envView).setVisibility(View.GONE);

        // Posted so the base view's global visible rect is measured after layout.
        faceDetectionBaseView.post(new Runnable() {

            @Override
            public void run() {

                Rect bound = new Rect();

                faceDetectionBaseView.getGlobalVisibleRect(bound);

                int boundLeft = bound.left;

                int boundTop = bound.top;

                int boundRight = bound.right;

                int boundBottom = bound.bottom;

                DebugLogger.log(TAG, "FACE : faceDetectionBaseView : " + "left: " + boundLeft + " top: " + boundTop + " right: " + boundRight + " bottom: " + boundBottom);

                // Example: with right = 2000 and paddingPercent = 10, xPadding is 200, so the
                // image is 1600 px wide and offset 200 px from the view's left edge.
                int xPadding = boundRight * paddingPercent / 100;
                int yPadding = xPadding;

                if (useHeightPadding) {
                    yPadding = boundBottom * paddingPercent / 100;
                }

                DebugLogger.log(TAG, "FACE : faceDetectionBaseView2 : " + " xPadding: " + xPadding + " yPadding: " + yPadding);

                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(boundRight - (xPadding * 2),
                        boundBottom - (yPadding * 2));
                linearParams.setMargins(boundLeft + xPadding, boundTop + yPadding, 0, 0);

                // Each configured custom image hides the oval, but the second block runs last.
                // With an outline image and no outside image, the second else makes the oval
                // visible again.
                if (showCustomUi && outlineImageId > -1) {
                    outlineImageView.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionLandscapeActivity.this, outlineImageId));
                    outlineImageView.setLayoutParams(linearParams);
                    outlineImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    faceDetectionBaseView.addView(outlineImageView);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    outlineImageView.setVisibility(View.GONE);
                }

                if (showCustomUi && outsideOutlineImageId > -1) {
                    outsideOutlineImageView.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionLandscapeActivity.this, outsideOutlineImageId));
                    outsideOutlineImageView.setLayoutParams(linearParams);
                    outsideOutlineImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    faceDetectionBaseView.addView(outsideOutlineImageView);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    outsideOutlineImageView.setVisibility(View.GONE);
                }
            }
        });

        insideFrameText = (TextView) findViewById(R.id.frame_face_inside_txtview);

        //Header text
        Typeface headerTypeface = Typeface.DEFAULT;
        // Picks the header typeface by name, using DEFAULT when nothing matches.
        if ("SANS_SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SANS_SERIF;
        } else if ("SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SERIF;
        } else if ("MONOSPACE".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.MONOSPACE;
        } else if ("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.DEFAULT_BOLD;
        }

        insideFrameText.setText(frameFaceInsideMessage);
        insideFrameText.setTypeface(headerTypeface, headerTypefaceStyle);

        insideFrameText.setTextColor(Color.parseColor("#" + headerTextColor));
        insideFrameText.setAlpha(headerTextAlpha);
        // Float.valueOf throws NumberFormatException on a non-numeric size. setTextSize(float)
        // treats the value as sp.
        if (!StringHelper.isBlank(headerTextSize)) {
            insideFrameText.setTextSize(Float.valueOf(headerTextSize));
        }

        // Manual capture marks the result as not automatic. It crops the held frame, or uses the
        // uncropped frame when cropping returns null, and opens the preview with SUCCESS. The
        // metadata uses the last real score and a null rect, which buildImageConfig writes as all
        // zeros.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PassiveFaceDetectionLandscapeActivity.this.isAutoCapture = false;
                if (pendingBitmap != null) {

                    Bitmap faceImage = cropToOval(pendingBitmap);
                    try {

                        FaceDetectionActivity.faceBitmap = pendingBitmap;

                        if (faceImage != null) {
                            FaceDetectionActivity.ovalFaceBitmap = faceImage;
                            FaceDetectionActivity.processedFaceBitmap = faceImage;
                        } else {
                            FaceDetectionActivity.ovalFaceBitmap = pendingBitmap;
                            FaceDetectionActivity.processedFaceBitmap = pendingBitmap;
                        }

                        imageConfig = buildImageConfig("" + realScore,
                                String.valueOf(CommonUtils.getEndTime()),
                                ClientState.getLocation(),
                                ClientState.getTimezone(),
                                "" + maskScore,
                                CommonUtils.getCapturetime(),
                                null);

                    } catch (Exception e) {
                        DebugLogger.log(TAG, "onCameraFrame captureButton Exc: " + e.getMessage());
                    }

                    launchPreview(ResponseStatusCode.SUCCESS);
                }
            }
        });

        // Pausing frame handling first keeps recentFaces from changing while the dialog is open;
        // the list reference is captured for the OK handler.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirmPending = true;

                final Vector recentFaces = faceProcessor.recentFaces;

                AlertDialog.Builder builder = new AlertDialog.Builder(PassiveFaceDetectionLandscapeActivity.this);
                builder.setMessage("Do you want to submit data for training?");
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                faceProcessor.recentFaces = recentFaces;

                                float result = 0;
                                float sum = 0;
                                float count = 0;
                                // Scores of 0 or less are left out of the mean. Example: 0.8, 0.0
                                // and 0.96 give 1.76 / 2 = 0.88, which at realThreshold 0.9 takes
                                // the spoof path.
                                if (recentFaces != null && recentFaces.size() > 0) {
                                    for (int i = 0; i < faceProcessor.recentFaces.size(); i++) {
                                        float score = ((FaceProcessor.FrameRecord) faceProcessor.recentFaces.get(i)).getLivenessScore();
                                        if (score > 0) {
                                            sum += score;
                                            count++;
                                        }
                                    }
                                }
                                if (count > 0) {
                                    result = sum / count;
                                }

                                averageScore = result;

                                if (isReal(result)) {
                                    // real
                                    finishWithSuccess();
                                } else {
                                    // spoof
                                    onLiveFaceNotDetected();
                                }
                            }
                        })
                        .setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        cancelDetection();
                                    }
                                });
                builder.create().show();

            }
        });

        //Hint text
        Typeface hintTypeface = Typeface.DEFAULT;
        if ("SANS_SERIF".equalsIgnoreCase(typefaceType)) {
            hintTypeface = Typeface.SANS_SERIF;
        } else if ("SERIF".equalsIgnoreCase(typefaceType)) {
            hintTypeface = Typeface.SERIF;
        } else if ("MONOSPACE".equalsIgnoreCase(typefaceType)) {
            hintTypeface = Typeface.MONOSPACE;
        } else if ("DEFAULT_BOLD".equalsIgnoreCase(typefaceType)) {
            hintTypeface = Typeface.DEFAULT_BOLD;
        }
        modelLabel.setTypeface(hintTypeface, typefaceStyle);
        modelLabel.setTextColor(Color.parseColor("#" + hintTextColor));
        modelLabel.setAlpha(hintTextAlpha);
        if (!StringHelper.isBlank(hintTextSize)) {
            modelLabel.setTextSize(Float.valueOf(hintTextSize));
        }

    }

    /**
     * For each key, a non-blank label from the SDK wins; otherwise the bundled string resource is
     * used. The keys are passed exactly as spelled.
     */
    private void loadLabels() {
        this.adjLightMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error")) ? ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.fd_too_much_ligth_error);
        this.lookStraightMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_look_straight_msg")) ? ImageProcessingSDK.getLabelForKey("fd_look_straight_msg") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.fd_look_straight_msg);
        this.modelDownloadingMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_face_model_downloading")) ? ImageProcessingSDK.getLabelForKey("fd_face_model_downloading") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.fd_face_model_downloading);
        this.frameFaceInsideMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_frame_face_inside")) ? ImageProcessingSDK.getLabelForKey("fd_frame_face_inside") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.fd_frame_face_inside);
        this.tooDarkMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_too_dark_error")) ? ImageProcessingSDK.getLabelForKey("fd_too_dark_error") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.fd_too_dark_error);
        this.captureSuccessMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_success_msg")) ? ImageProcessingSDK.getLabelForKey("face_capture_success_msg") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.face_capture_success_msg);
        this.moveCloserMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_face_closer")) ? ImageProcessingSDK.getLabelForKey("move_face_closer") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.move_face_closer);
        this.moveAwayMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_face_away")) ? ImageProcessingSDK.getLabelForKey("move_face_away") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.move_face_away);
        this.moveHeadUpMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_head_up")) ? ImageProcessingSDK.getLabelForKey("move_head_up") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.move_head_up);
        this.moveHeadDownMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("move_head_down")) ? ImageProcessingSDK.getLabelForKey("move_head_down") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.move_head_down);
        this.securityKeyMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_security_key_not_present")) ? ImageProcessingSDK.getLabelForKey("fd_security_key_not_present") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.fd_security_key_not_present);

        //Face mask detection label
        this.maskDetectedMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_mask_detected")) ? ImageProcessingSDK.getLabelForKey("face_mask_detected") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.face_mask_detected);
        this.notInFocusMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("face_not_in_focus")) ? ImageProcessingSDK.getLabelForKey("face_not_in_focus") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.face_not_in_focus);
        this.multipleFacesMessage = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("multiple_faces_detected")) ? ImageProcessingSDK.getLabelForKey("multiple_faces_detected") : PassiveFaceDetectionLandscapeActivity.this.getString(R.string.multiple_faces_detected);

    }

    /**
     * Consumes the flag once, then tears the session down and re-enters onResume directly, which
     * rebuilds both processors and the camera and starts the init timer if the models are now
     * downloaded. Removing all handler callbacks first keeps the presence runnable from being
     * scheduled twice.
     */
    private void restartIfNeeded() {
        if (needsRestart) {
            needsRestart = false;
            dismissProgressDialog();
            camera.stop();
            try {
                faceProcessor.stopDetection();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.removeCallbacksAndMessages(null);
            onResume();
        }
    }

    private void restartDetection() {
        restartIfNeeded();
    }

    /**
     * The isRecycled checks stop a second recycle when processedFaceBitmap and ovalFaceBitmap
     * refer to the same cropped bitmap, as they do after a crop. Each field that is recycled here
     * is also set to null.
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
     * Posted to the UI thread so any caller thread can use it. Exceptions from dismiss are
     * ignored, such as when the window is already gone.
     */
    private void dismissProgressDialog() {
        PassiveFaceDetectionLandscapeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds a new AnimationDrawable on each call from the configured ids and places it in the
     * outline view; an empty id list does nothing. Example: 3 ids at 500 ms give a 1.5 s cycle.
     */
    private void startProgressAnimation() {
        if (!progressImageIds.isEmpty() && progressImageIds.size() > 0) {
            progressAnimation = new AnimationDrawable();
            for (Object id : progressImageIds) {
                int imageId = (Integer) id;
                progressAnimation.addFrame(getResources().getDrawable(imageId), progressDelay);
            }
            outlineImageView.setImageDrawable(progressAnimation);
            progressAnimation.start();
        }
    }

    /**
     * Most reads default to the field's current value, so an absent key keeps the initial default.
     * ALLOW_BOTH_CAMERA, ENABLE_CROPPING, SATURATION_VALUE, UPLOAD_FACE_DATA and ENABLE_BGR
     * default to false or 0 instead. Retry_Count is read from the intent itself, not from the
     * bundle.
     */
    public void readIntentExtras() {

        // The mode comes from a Serializable extra on the intent. onResume passes it to the
        // FaceProcessor, and the later mode checks compare against it.
        appMode = (FaceProcessor.CaptureMode) getIntent().getSerializableExtra("APP_MODE");

        extras = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        this.loginId = extras.getString("loginId", "");
        this.password = extras.getString("password", "");
        this.applicationCode = extras.getString("applicationCode", "");
        this.merchantId = extras.getString("merchantId", "");
        this.productId = extras.getString("productId", "");
        this.productName = extras.getString("productName", "");
        this.idServerUrl = extras.getString("IDServerUrl", "");
        this.additionalDataJson = extras.getString("additionalDataJSON", "");

        this.offlineBackgroundCall = extras.getBoolean("OFFLINE_BACKGROUND_CALL", this.offlineBackgroundCall);
        this.manualCaptureEnabled = extras.getBoolean("enable_manual_capture_button", this.manualCaptureEnabled);
        this.manualCaptureTime = extras.getInt("manual_capture_time", this.manualCaptureTime);
        this.manualCaptureRetryCount = extras.getInt("manual_capture_retry_count", this.manualCaptureRetryCount);
        this.retryCount = getIntent().getIntExtra("Retry_Count", this.retryCount);

        showPreviewScreen = extras.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);
        launchFrontCamera = extras.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);
        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        instructionBackgroundColor = extras.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", instructionBackgroundColor);
        instructionBackgroundAlpha = extras.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", instructionBackgroundAlpha);
        headerTextColor = extras.getString("HEADER_TEXT_LABEL_COLOR", headerTextColor);
        headerTextAlpha = extras.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
        headerTextSize = extras.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        headerTypefaceType = extras.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = extras.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        previewScreenMode = extras.getString("fd_preview_screen", previewScreenMode);
        capturePreviewInfoColor = extras.getString("fd_capture_preview_info_color", capturePreviewInfoColor);
        capturePreviewInfoAlpha = extras.getFloat("fd_capture_preview_info_color_alpha", capturePreviewInfoAlpha);
        headerTextSize = extras.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        instructionButtonTextSize = extras.getString("fd_instruction_button_txt_size", instructionButtonTextSize);
        hintTextColor = extras.getString("fd_passive_text_hint_label_color", hintTextColor);
        hintTextAlpha = extras.getFloat("fd_passive_text_hint_label_color_alpha", hintTextAlpha);
        hintTextSize = extras.getString("fd_passive_text_hint_label_size", hintTextSize);
        typefaceType = extras.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = extras.getInt("TYPEFACE_STYLE", typefaceStyle);

        faceOutlineColor = extras.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = extras.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);
        detectedFaceOutlineColor = extras.getString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceOutlineColor);
        detectedFaceOutlineAlpha = extras.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceOutlineAlpha);
        outsideFaceOutlineColor = extras.getString("OUTSIDE_FACE_OUTLINE_COLOR", outsideFaceOutlineColor);
        outsideOutlineAlpha = extras.getFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideOutlineAlpha);
        detectedOutsideOutlineColor = extras.getString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideOutlineColor);
        detectedOutsideOutlineAlpha = extras.getFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideOutlineAlpha);

        uploadEnvironment = extras.getString("fd_data_upload_environment", uploadEnvironment);

        // With no SATURATION_VALUE key, saturationValue becomes 0, not its initial 5.
        allowBothCamera = extras.getBoolean("ALLOW_BOTH_CAMERA");
        enableCropping = extras.getBoolean("ENABLE_CROPPING");
        saturationValue = extras.getInt("SATURATION_VALUE");
        uploadFaceData = extras.getBoolean("UPLOAD_FACE_DATA");

        // Do-not-capture is honoured only in debug builds of the SDK, and it always turns on
        // face-data upload.
        if (ImageProcessingSDK.isEnableDebug()) {
            doNotCapture = extras.getBoolean("ENABLE_DONOTCAPTURE");
            if (doNotCapture) {
                uploadFaceData = true;
            }
        }
        enableBgr = extras.getBoolean("ENABLE_BGR");
        // These are static FaceProcessor settings, so they apply to every processor created
        // afterwards, not just this activity's.
        FaceProcessor.cropFace = enableCropping;
        FaceProcessor.debugLevel = saturationValue;
        FaceProcessor.historyEnabled = uploadFaceData;
        ClientState.enableBgr = enableBgr;

        // Only a positive value changes the threshold. Example: 85 gives 0.85, while 0 or a
        // missing key keeps the current static value.
        int threshold = extras.getInt("PASSIVE_FACEDETECTION_THRESHOLD");
        if (threshold > 0) {
            realThreshold = threshold / 100.0f;
        }

        // A missing key reads as -1, which keeps the previous static value. An explicit 0 sets
        // spoofThreshold to 0, and no non-negative score is then below it.
        threshold = extras.getInt("SPOOF_DETECTION_THRESHOLD", -1);
        if (threshold >= 0) {
            spoofThreshold = threshold / 100.0f;
        }


        // Integer.parseInt throws NumberFormatException on a non-numeric id, and that exception
        // escapes onCreate.
        String cameraIcon = extras.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if (!StringHelper.isBlank(cameraIcon)) {
            cameraIconResId = Integer.parseInt(cameraIcon);
        }

        // Only the exact, case-sensitive "Y" turns custom UI on. Any other non-blank value turns
        // it off, and blank leaves the default false.
        String showCustomUiStr = extras.getString("SHOW_CUSTOM_UI", "");
        if (!StringHelper.isBlank(showCustomUiStr)) {
            showCustomUi = showCustomUiStr.equals("Y");
        }

        String outlineImage = extras.getString("FACE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(outlineImage)) {
            outlineImageId = Integer.parseInt(outlineImage);
        }

        String outsideOutlineImage = extras.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(outsideOutlineImage)) {
            outsideOutlineImageId = Integer.parseInt(outsideOutlineImage);
        }

        // Entries are split on commas without trimming, so unparsable entries, including ones with
        // spaces, are skipped. Example: "12,abc,34" yields ids 12 and 34.
        String progressImages = extras.getString("FACE_PROGRESS_IMAGES", "");
        if (!StringHelper.isBlank(progressImages)) {
            String[] imageIdsArray = progressImages.split(",");
            if (imageIdsArray != null && imageIdsArray.length > 0) {
                for (int p = 0; p < imageIdsArray.length; p++) {
                    try {
                        int progressImageId = Integer.parseInt(imageIdsArray[p]);
                        progressImageIds.add(progressImageId);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
        }

        String progressDelayStr = extras.getString("FACE_PROGRESS_BAR_DELAY", "");
        if (!StringHelper.isBlank(progressDelayStr)) {
            progressDelay = Integer.parseInt(progressDelayStr);
        }

        String turnArrowList = extras.getString("FACE_TURN_ARROW_LIST", "");
        if (!StringHelper.isBlank(turnArrowList)) {
            String[] turnListArr = turnArrowList.split(",");
            // Exactly four entries are required, in the order left, right, up, down.
            // CommonUtils.parseInt gives -1 for an entry it cannot parse.
            if (turnListArr.length == 4) {
                turnArrowLeftRes = CommonUtils.parseInt(turnListArr[0], -1);
                turnArrowRightRes = CommonUtils.parseInt(turnListArr[1], -1);
                turnArrowUpRes = CommonUtils.parseInt(turnListArr[2], -1);
                turnArrowDownRes = CommonUtils.parseInt(turnListArr[3], -1);

                if (turnArrowLeftRes > -1) {
                    // inJustDecodeBounds reads only the image size, without allocating pixels. The
                    // pixel height is then scaled by density as if it were dp; for example, 24 at
                    // density 3.0 gives 72.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), turnArrowLeftRes, options);
                    int imageHeight = options.outHeight;
                    turnArrowSize = (int) dpToPx(getApplicationContext(), imageHeight);

                }
            }
        }

        // Uses >=, unlike the > checks after a timeout or spoof, so a launch that already carries
        // enough retries offers manual capture at once.
        if (manualCaptureEnabled && (retryCount >= manualCaptureRetryCount)) {
            manualCaptureAvailable = true;
        }
    }

    private boolean isSpoof(float score) {
        return score < spoofThreshold;
    }

    /**
     * Binary label. Any score below realThreshold is labelled Spoof, even when it is not below
     * spoofThreshold.
     */
    private String scoreLabel(float score) {
        if (isReal(score)) {
            return "Real";
        } else {
            return "Spoof";
        }
    }

    /**
     * Resets retries and reports OPERATION_CANCEL. Cancel skips the upload in sendResponse and
     * reaches the listener through its final else branch.
     */
    private void cancelDetection() {
        retryCount = 0;
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        this.finish();
    }

    private boolean isReal(float score) {
        return score >= realThreshold;
    }

    /**
     * Cancels the processing timer and marks the session Finished, so onFrameProcessed stops
     * treating it as Running. When uploading is enabled, everything but a cancel uploads once. The
     * status is then mapped to a liveness label: SUCCESS to Real, LIVE_FACE_NOT_DETECTED to Spoof,
     * OPERATION_TIMEOUT to Timeout, and anything else to Default with an empty label.
     */
    public void sendResponse(ResponseStatusCode responseStatusCode) {
        cancelProcessingTimer();
        faceProcessor.currentState.state = FaceProcessor.SessionState.Finished;
        final ResponseStatusCode statusCode = responseStatusCode;

        if (ResponseStatusCode.OPERATION_CANCEL != statusCode && uploadFaceData && !responseSent) {
            responseSent = true;
            Log.d(TAG, "sendResponseToCaller uploading face data");

            FaceProcessor.LivenessResult result = FaceProcessor.LivenessResult.Default;
            String resultLabel = "";
            if (ResponseStatusCode.SUCCESS == statusCode) {
                result = FaceProcessor.LivenessResult.Real;
                resultLabel = "Real";
            } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == statusCode) {
                result = FaceProcessor.LivenessResult.Spoof;
                resultLabel = "Spoof";
            } else if (ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {
                result = FaceProcessor.LivenessResult.Timeout;
                resultLabel = "Timeout";
            }

            faceProcessor.setResultLabel(result);
            faceProcessor.setLivenessAverage(averageScore);

            if (!keepHistory) {
                faceProcessor.eventHistory = faceProcessor.recentFaces;
            }

            uploadFaceData(resultLabel);
        }
        // All result handling, including starting the preview and calling the listener, runs on
        // the UI thread.
        PassiveFaceDetectionLandscapeActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ResponseStatusCode.SUCCESS == statusCode) {

                    headerMessages.setVisibility(View.VISIBLE);
                    headerMessages.setBackground(getDrawable(R.drawable.background_success_message_style));
                    modelLabel.setText(captureSuccessMessage);
                    ovalView.outsidePaint.setColor(Color.parseColor("#" + detectedOutsideOutlineColor));
                    ovalView.outsidePaint.setAlpha((int) (detectedOutsideOutlineAlpha * 255));

                    // With a preview screen, the preview activity takes over the result. Without
                    // one, images are stored and reported here.
                    if (showPreviewScreen) {
                        launchPreview(statusCode);
                    } else {

                        try {
                            // Failing to store the images is reported to the listener as
                            // IMAGE_NOT_CAPTURED instead of a success.
                            FaceImagePreviewActivity.storeResultImages(PassiveFaceDetectionLandscapeActivity.this, FaceDetectionActivity.faceBitmap, FaceDetectionActivity.processedFaceBitmap, FaceDetectionActivity.ovalFaceBitmap, isAutoCapture ? "Y" : "N");
                        } catch (IOException e) {
                            DebugLogger.log(TAG, "confirmButton storeResultImages Exc: " + e.getMessage());
                            sendResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                            PassiveFaceDetectionLandscapeActivity.this.finish();
                            return;
                        }

                        SessionStore.appendImageMetadata("selfie", imageConfig);

                        // The listener receives the three stored face encodings keyed by
                        // FaceImageType, plus an Is_Auto_Capture flag of "Y" or "N".
                        HashMap<String, String> imagesMap = new HashMap<String, String>();
                        imagesMap.put(FaceImageType.FACE.getFaceImageType(), SessionStore.getDecryptedFaceData());
                        imagesMap.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), SessionStore.getProcessedFaceData());
                        imagesMap.put(FaceImageType.OVAL_FACE.getFaceImageType(), SessionStore.getOvalFaceData());
                        imagesMap.put("Is_Auto_Capture", isAutoCapture ? "Y" : "N");

                        if (offlineBackgroundCall) {
                            new FaceDataUploadTask(PassiveFaceDetectionLandscapeActivity.this, loginId, applicationCode, password, merchantId,
                                    productId, productName, additionalDataJson, idServerUrl, successCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }

                        // The image-processing response listener is preferred when set. Otherwise
                        // the SDK listener is cast to FaceDetectionListener.
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(imagesMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(imagesMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }

                        PassiveFaceDetectionLandscapeActivity.this.finish();
                    }
                } else {
                    // Failure statuses start the background upload at most once when offline calls
                    // are enabled.
                    if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == statusCode || ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {

                        if (offlineBackgroundCall && !offlineCallSent) {
                            offlineCallSent = true;
                            new FaceDataUploadTask(PassiveFaceDetectionLandscapeActivity.this, loginId, applicationCode, password, merchantId,
                                    productId, productName, additionalDataJson, idServerUrl, successCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }

                        // The bitmaps are recycled before the preview opens, so the preview does
                        // not receive them. Without a preview, both LIVE_FACE_NOT_DETECTED and
                        // OPERATION_TIMEOUT are reported to the listener as
                        // LIVE_FACE_NOT_DETECTED.
                        if (previewScreenMode.equalsIgnoreCase("ENABLE") || previewScreenMode.equalsIgnoreCase("ENABLE_WHEN_FAILED")) {
                            recycleBitmaps();
                            launchPreview(statusCode);
                        } else {
                            if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                            } else {
                                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                            }

                            PassiveFaceDetectionLandscapeActivity.this.finish();
                        }
                    } else {
                        if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                        } else {
                            ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                        }
                    }

                }

            }
        });
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty list all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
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
     * Builds the camera for the requested lens and attaches it to cameraView. It applies the same
     * photo, preview, focus, flash, sensitivity and JPEG settings as cameraConfigBuilder, and adds
     * logcat and file logging.
     */
    private Fotoapparat buildCamera(boolean launchFrontCamera) {
        // frameProcessor must already exist; onResume creates it just before calling this. It
        // is also installed as the frame processor.
        frontCamera = launchFrontCamera;
        frameProcessor.isFrontCamera = launchFrontCamera;
        Function1 lensPosition = launchFrontCamera ? front() : back();
        return Fotoapparat.with(this)
                .into(cameraView)
                .photoResolution(standardRatio(
                        highestResolution()
                ))
                .previewResolution(standardRatio(
                        new Function1<Iterable<? extends Resolution>, Resolution>() {

                            @Override
                            public Resolution invoke(Iterable<? extends Resolution> iterableResolution) {
                                // Same nearest-to-640x480 selection as in cameraConfigBuilder. The
                                // first supported size is the starting candidate, and ties keep
                                // the earlier size.
                                Resolution closestResolution = iterableResolution.iterator().next();
                                // Pick the supported resolution whose area is closest to 640*480=307200
                                for (Resolution resolution : iterableResolution) {
                                    if (Math.abs(resolution.getArea() - 640 * 480) < Math.abs(closestResolution.getArea() - 640 * 480))
                                        closestResolution = resolution;
                                }

                                Log.d(TAG, "Setting preview resolution to: " + closestResolution);
                                return closestResolution;
                            }
                        }
                ))
                .lensPosition(lensPosition)
                .focusMode(firstAvailable(
                        continuousFocusVideo(),
                        autoFocus(),
                        fixed()
                ))
                .flash(firstAvailable(
                        off(),
                        torch()
                ))
                .sensorSensitivity(DeviceConfig.highSensitivity ?
                        highestSensorSensitivity() : lowestSensorSensitivity())
                .frameProcessor(frameProcessor)
                .logger(loggers(
                        logcat(),
                        fileLogger(this)
                ))
                .jpegQuality(manualJpegQuality(99))
                .build();
    }

    /**
     * Mirrors onCaptureTimeout but reports LIVE_FACE_NOT_DETECTED. Past the retry limit in manual
     * mode, the user gets the capture button instead of a failure.
     */
    private void onLiveFaceNotDetected() {
        if (manualCaptureEnabled) {
            retryCount++;
        }

        if (manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            manualCaptureAvailable = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        }
    }

    /**
     * Counts down in milliseconds with one-second ticks. When it finishes, it times out only if
     * tracking never began; startProcessingTimer's path cancels it as soon as tracking begins.
     */
    private void startInitTimer(int seconds) {

        if (!doNotCapture) {
            initTimer = new CountDownTimer(seconds * 1000, 1000) {
                @Override
                public void onFinish() {
                    Log.d(TAG, "Timer:: init done!");

                    if (!progressStarted) {
                        onCaptureTimeout();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "Timer:: init seconds remaining: " + millisUntilFinished / 1000);
                }
            }.start();
        }
    }

    /**
     * Per-frame pipeline. It may first restart the session, then analyses brightness and pose.
     * Frames with a face go to faceProcessor, and frames without one clear its history on the
     * second miss. All view changes are then posted as one UI runnable.
     */
    @Override
    public void onFrameProcessed(InputImage inputImage, List faceList, Bitmap bitmap) {
        if (confirmPending) {
            return;
        }

        // Records the capture start on the first frame only. onResume, launchPreview and
        // buildImageConfig reset it.
        if (CommonUtils.getCapturestarttime() == 0) {
            CommonUtils.setCapturestarttime();
        }

        // Hidden on every frame; the UI runnable below shows the button again only while manual
        // capture is offered and the face is placed correctly.
        captureButton.setVisibility(View.INVISIBLE);
        // While neither the SDK nor the processor reports a downloaded model, frames are dropped
        // with no hints shown, apart from the restart check below.
        if (!ImageProcessingSDK.isModelDownloaded && !faceProcessor.passiveModelDownloaded) {
            // Models not ready yet: restart once the key has arrived
            if (!StringHelper.isBlank(SessionStore.loadFacePreviousPublicKey(this))) {
                Log.d(TAG, "Key received ...restarting face detection");
                restartDetection();
            }
            return;
        }
        // Completes the restart planned in onResume once the models are available.
        restartIfNeeded();

        // faceTooDark is true when checkFaceRegion reports the face region as too dark; it only
        // selects the too-dark hint below.
        boolean lightingOk = faceAnalyzer.analyzeBrightness(bitmap, 250, FaceProcessor.debugLevel);
        final boolean faceAngleOK = faceAnalyzer.checkFacePose(faceList);
        final boolean faceTooDark = faceAnalyzer.checkFaceRegion(inputImage, faceList, bitmap);
        boolean moveClose = false;
        boolean moveAway = false;

        // Hysteresis for the lighting hint. After 6 bad frames, four good frames raise the count
        // to 7, 8, 9 and 10, keeping the hint, and the fifth resets it to 0. After 10 or more bad
        // frames, a single good frame resets it.
        if (!lightingOk) {
            // super bright or dark image.
            lightIncorrectCount++;
        } else {
            if (lightIncorrectCount > 5 && lightIncorrectCount < 10) {
                // real scenario, but lingering from padding to stop glitches. conintue.
                lightIncorrectCount++;
            } else {
                lightIncorrectCount = 0;
            }
        }

        // Raises the priority of whichever thread delivers frames to this callback.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (!faceList.isEmpty()) {

            noFaceFrames = 0;

            faceProcessor.processFrame(inputImage, faceList, faceAnalyzer, bitmap);

            // Feeds the presence indicator: a face seen within the last second shows online.
            startTime = System.currentTimeMillis();

            // Move-away is flagged when the face fills the coverage area but is not entirely
            // inside the oval. Move-closer is flagged when coverage is insufficient. Both flags
            // can be set together, but only move-away is shown.
            if (!faceProcessor.allInsideOval && faceProcessor.coverageFull) {
                moveAway = true;
            }

            if (!faceProcessor.coverageSufficient) {
                moveClose = true;
            }
        } else {

            noFaceFrames++;
            // History is cleared only on the second consecutive empty frame; later empty frames do
            // not clear it again until a face resets the count.
            if (noFaceFrames == 2) {
                if (faceProcessor != null && faceProcessor.recentFaces != null) {
                    Log.d(TAG, "FACE clear history : " + noFaceFrames);
                    faceProcessor.clearHistory();
                }

            }
        }

        final boolean finalMoveAway = moveAway;
        final boolean finalMoveClose = moveClose;

        // Exactly one hint is chosen, in priority order: lighting, multiple faces, head pose (too
        // low, too high, then not straight), dark face, move away, move closer.
        PassiveFaceDetectionLandscapeActivity.this.runOnUiThread(() -> {

            String message = "";


            if (lightIncorrectCount > 5) {
                message = message + adjLightMessage;
            } else if (faceList.size() > 1) {
                message = message + multipleFacesMessage;
            } else if (!faceAngleOK) {
                if (faceAnalyzer.headTooLow) {
                    message = message + moveHeadDownMessage;
                } else if (faceAnalyzer.headTooHigh) {
                    message = message + moveHeadUpMessage;
                } else {
                    message = message + lookStraightMessage;
                }
            } else if (faceTooDark) {
                message = message + tooDarkMessage;
            } else if (finalMoveAway) {
                message = message + moveAwayMessage;
            } else if (finalMoveClose) {
                message = message + moveCloserMessage;
            }

            // Refresh the hint only every other frame unless there is a message to show
            boolean updateText;
            if (++frameToggle == 2) {
                frameToggle = 0;
                updateText = false;
            } else {
                updateText = true;
            }

            // A non-empty hint always refreshes the label, even on the frames the toggle would
            // skip.
            if (!StringHelper.isBlank(message)) {
                updateText = true;
            }

            String debugMessage = "";

            if (ImageProcessingSDK.isEnableDebug()) {
                debugMessage = "Mean: " + String.format("%.2f", faceAnalyzer.meanBrightness) + "\n" +
                        "% Above: " + String.format("%.2f", faceAnalyzer.brightPercent) + "% Thresh: " + String.format("%.2f", faceAnalyzer.adjustedThreshold) + "\n" +
                        " Dark: " + String.format("%.2f", faceAnalyzer.darkPercent) + "\n" +
                        " Y: " + String.format("%.2f", faceAnalyzer.headYaw) + " Nose top%: " + String.format("%.2f", faceAnalyzer.noseBaseRatio) + "\n" +
                        " Face Mask Score%: " + String.format("%.2f", maskScore) + "\n" +
                        " Face Focus Score%: " + String.format("%.2f", focusScore) + "\n" +
                        " Face Mask Score: " + String.format("%.2f", maskScore) + "\n" +
                        " Face Focus Score: " + String.format("%.2f", focusScore) + "";
            }

            // Debug figures follow the hint on a new line, or stand alone when there is no hint.
            if (!StringHelper.isBlank(message)) {
                if (!StringHelper.isBlank(debugMessage)) {
                    message = message + "\n" + debugMessage;
                }
            } else {
                message = debugMessage;
            }

            if (updateText) {
                modelLabel.setText(message);
            }

            headerMessages.setBackground(getDrawable(R.drawable.background_message_style));

            // Visibility follows the label's current text, which may be left from an earlier frame
            // when this frame skipped the update.
            if (StringHelper.isBlank(modelLabel.getText().toString())) {
                headerMessages.setVisibility(View.GONE);
            } else {
                headerMessages.setVisibility(View.VISIBLE);
            }

            try {
                Log.d(TAG, "onFaceProcessed");

                // Example with a 2000x1000 oval view and horizontalMargin 0.5: ovalWidth is 900,
                // and the mouth line is (50 + 450) * 100 / 1000 = 50, so verticalMargin becomes
                // 0.5.
                float rangeFactor = 0.45f;
                float ovalWidth = ovalView.getWidth() * rangeFactor;
                ovalView.getHeight();
                float mouthRange = ((ovalView.getHeight() - ovalWidth) / 2 + ovalWidth * faceProcessor.horizontalMargin) * 100 / ovalView.getHeight();
                faceProcessor.verticalMargin = mouthRange / 100;

                // A detected mask or a blurred face overrides all tracking visuals and shows its
                // own message instead.
                if (!faceProcessor.maskDetected && !faceProcessor.outOfFocus) {
                    // Tracking visuals appear only in a Running session with more than one recent
                    // face.
                    if (faceProcessor.getRecentFaceCount() > 1 && faceProcessor.currentState != null && (faceProcessor.currentState.state == FaceProcessor.SessionState.Running)) {

                        ovalView.setVisibility(View.VISIBLE);

                        savedHorizontalMargin = faceProcessor.horizontalMargin;
                        savedVerticalMargin = faceProcessor.verticalMargin;
                        float ovalPaddingFactor = 0.95f;
                        float ovalAspectRatio = ovalView.getHeight() * ovalPaddingFactor;
                        float ovalGap = 0.15f;
                        // Fixed fractions of the view. For 2000x1000, left = 633.3, top = 950,
                        // right = 1366.7 and bottom = 150.
                        ovalView.ovalBounds = new RectF(
                                ovalView.getWidth() * 0.31666666f,
                                ovalAspectRatio,
                                ovalView.getWidth() * 0.68333334f,
                                ovalView.getHeight() * ovalGap);

                        ovalView.postInvalidate();

                        // The first tracked frame swaps the 15-second init timer for a 20-second
                        // processing timer, so the timeout now counts from when tracking began.
                        if (!progressStarted) {
                            progressStarted = true;
                            cancelInitTimer();
                            startProcessingTimer(20);
                        }

                        // Capture readiness needs liveness mode, a face fully inside the oval, and
                        // sufficient coverage.
                        if (FaceProcessor.CaptureMode.LivenessPrediction == appMode && faceProcessor.allInsideOval && faceProcessor.coverageSufficient) {
                            if (manualCaptureEnabled && manualCaptureAvailable) {
                                pendingBitmap = bitmap;
                                captureButton.setVisibility(View.VISIBLE);
                            } else {
                                // Hide by default.
                                captureButton.setVisibility(View.INVISIBLE);
                            }

                            // Uses the detected outline colour, or the custom progress animation,
                            // only when the eyes are open and the processor has marked the frame
                            // usable and accepted.
                            if (faceProcessor.eyesOpen && faceProcessor.frameUsable && faceProcessor.frameAccepted) {
                                if (showCustomUi && outlineImageId > -1) {
                                    outlineImageView.setVisibility(View.VISIBLE);
                                    outsideOutlineImageView.setVisibility(View.VISIBLE);
                                    ovalView.setVisibility(View.GONE);
                                    // Starting only when nothing is running keeps the animation
                                    // from restarting on every frame.
                                    if (progressAnimation == null || !progressAnimation.isRunning()) {
                                        startProgressAnimation();
                                    }
                                } else {
                                    outlineImageView.setVisibility(View.GONE);
                                    outsideOutlineImageView.setVisibility(View.GONE);
                                    ovalView.setVisibility(View.VISIBLE);
                                    ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (detectedFaceOutlineAlpha * 255));
                                }
                            } else {

                                if (showCustomUi && outlineImageId > -1) {
                                    outlineImageView.setVisibility(View.GONE);
                                    outsideOutlineImageView.setVisibility(View.VISIBLE);
                                    ovalView.setVisibility(View.GONE);
                                    stopProgressAnimation();
                                } else {
                                    outlineImageView.setVisibility(View.GONE);
                                    outsideOutlineImageView.setVisibility(View.GONE);
                                    ovalView.setVisibility(View.VISIBLE);
                                    ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                                }
                            }

                        } else {
                            if (showCustomUi && outlineImageId > -1) {
                                outlineImageView.setVisibility(View.GONE);
                                outsideOutlineImageView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);
                                stopProgressAnimation();
                            } else {
                                outlineImageView.setVisibility(View.GONE);
                                outsideOutlineImageView.setVisibility(View.GONE);
                                ovalView.setVisibility(View.VISIBLE);
                                ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                            }
                        }

                        // The real/spoof label appears after more than five recent faces, and only
                        // while the face is placed correctly. onResult acts only while this label
                        // is visible.
                        if (faceProcessor.getRecentFaceCount() > 5) {
                            if (FaceProcessor.CaptureMode.LivenessPrediction == appMode && faceProcessor.allInsideOval && faceProcessor.coverageSufficient) {
                                realOrSpoofLabel.setVisibility(View.VISIBLE);
                            } else {
                                realOrSpoofLabel.setVisibility(View.INVISIBLE);
                            }
                        }

                    } else if (progressStarted) {
                        if (showCustomUi && outlineImageId > -1) {
                            outlineImageView.setVisibility(View.GONE);
                            outsideOutlineImageView.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);
                            stopProgressAnimation();
                        } else {
                            outlineImageView.setVisibility(View.GONE);
                            outsideOutlineImageView.setVisibility(View.GONE);

                            if (noFaceFrames == 0) {
                                ovalView.setVisibility(View.VISIBLE);
                            } else {
                                ovalView.setVisibility(View.INVISIBLE);
                            }
                            ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                            realOrSpoofLabel.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (faceProcessor.maskDetected) {
                    // The message shown while maskDetected is set is the mask-detected text.
                    Log.d("PassiveFace", "Mask Detetected condition.");
                    String message1 = maskDetectedMessage;

                    if (ImageProcessingSDK.isEnableDebug()) {
                        message1 = message1
                                + "\nFace Mask Score: " + String.format("%.2f", faceProcessor.latestMaskScore)
                                + "\n Face Focus Score: " + String.format("%.2f", faceProcessor.latestFocusScore);
                    }

                    // Set directly, bypassing the every-other-frame toggle, so the mask message
                    // shows at once.
                    modelLabel.setText(message1);

                    headerMessages.setVisibility(View.VISIBLE);
                    ovalView.postInvalidate();
                    ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                } else if (faceProcessor.outOfFocus) {
                    Log.d("PassiveFace", "Not In Focus.");
                    String message1 = notInFocusMessage;

                    if (ImageProcessingSDK.isEnableDebug()) {
                        message1 = message1
                                + "\nFace Mask Score: " + String.format("%.2f", faceProcessor.latestMaskScore)
                                + "\n Face Focus Score: " + String.format("%.2f", faceProcessor.latestFocusScore);
                    }

                    // The focus message is also set directly, outside the frame toggle.
                    modelLabel.setText(message1);

                    headerMessages.setVisibility(View.VISIBLE);
                    ovalView.postInvalidate();
                    ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                }

            } catch (IndexOutOfBoundsException exception) {
            }
        });
    }

    /**
     * Needed to satisfy FaceProcessor.Listener; the body is empty.
     */
    @Override
    public void onSessionEnd() {
    }

    /**
     * livenessView always shows the score to four decimals. Everything else runs only while
     * realOrSpoofLabel is visible, so results that arrive before the face is placed correctly, or
     * in DataCollection mode, change nothing else.
     */
    @Override
    public void onResult(final float rawScore, final float result, final String imagePath, final Rect detectedFaceRectFinal, final boolean allSuccessful, final float maskScoreInput, final float focusScoreInput) {
        PassiveFaceDetectionLandscapeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                livenessView.setText(String.format("%.4f", result));

                if (realOrSpoofLabel.getVisibility() == View.VISIBLE) {
                    String label = scoreLabel(result);
                    int labelColor = outlineColorFor(result);
                    maskScore = maskScoreInput;
                    focusScore = focusScoreInput;
                    int realFace = 0;
                    if (isReal(result)) {
                        // A real score without an image path cannot be captured. It is shown as
                        // Spoof and the outline is reset, and realFace stays 0, so the capture
                        // branch below is skipped.
                        if (!StringHelper.isBlank(imagePath)) {
                            realScore = result;
                            maskScore = maskScoreInput;
                            realFace = 1;
                        } else {
                            ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                            maskScore = maskScoreInput;
                            label = "Spoof";
                        }
                    }

                    // The colour comes from outlineColorFor, which still returns the detected
                    // colour when a real score has no image path.
                    if (realThresholdVisible) {
                        realOrSpoofLabel.setText(label);
                        realOrSpoofLabel.setTextColor(labelColor);
                    } else {
                        realOrSpoofLabel.setText("");
                    }

                    // Capture is attempted only when the processor says the score window succeeded.
                    // A real score with an image goes to capture; everything else goes through the
                    // debounce and spoof check.
                    if (allSuccessful) {

                        if (realFace != 0) {
                            if (showCustomUi && outlineImageId > -1) {
                                outlineImageView.setVisibility(View.VISIBLE);
                                outsideOutlineImageView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);
                                stopProgressAnimation();
                                startProgressAnimation();
                            } else {
                                outlineImageView.setVisibility(View.GONE);
                                outsideOutlineImageView.setVisibility(View.GONE);
                                ovalView.setVisibility(View.VISIBLE);
                                ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (detectedFaceOutlineAlpha * 255));
                            }

                            // Decodes the saved capture at full colour depth. A file that cannot
                            // be decoded returns null, and the success path is then skipped for
                            // this result.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath, options);

                            if (imageBitmap != null) {

                                Bitmap croppedBitmap = cropToOval(imageBitmap);

                                try {
                                    FaceDetectionActivity.faceBitmap = imageBitmap;

                                    if (croppedBitmap != null) {
                                        FaceDetectionActivity.ovalFaceBitmap = croppedBitmap;
                                        FaceDetectionActivity.processedFaceBitmap = croppedBitmap;
                                    } else {
                                        FaceDetectionActivity.ovalFaceBitmap = imageBitmap;
                                        FaceDetectionActivity.processedFaceBitmap = imageBitmap;
                                    }

                                    imageConfig = buildImageConfig("" + result,
                                            String.valueOf(CommonUtils.getEndTime()),
                                            ClientState.getLocation(),
                                            ClientState.getTimezone(),
                                            "" + maskScore,
                                            CommonUtils.getCapturetime(), detectedFaceRectFinal);

                                    // At most one success is reported, and none in do-not-capture
                                    // mode.
                                    if (!successCallback && !doNotCapture) {
                                        averageScore = result;
                                        finishWithSuccess();
                                    }
                                } catch (Exception e) {
                                    DebugLogger.log(TAG, "onCameraFrame storeResultImages Exc: " + e.getMessage());
                                    // Any failure while storing the capture cancels the whole
                                    // session rather than reporting a partial success.
                                    cancelDetection();
                                }
                            }

                        } else {
                            // Debounce values between +/- threshold a bit.
                            if (result > (realThreshold - 0.1)) {
                                // Example: with realThreshold 0.9, scores above 0.8 return here
                                // for the first eleven such results. The comparison is done in
                                // double because 0.1 is a double literal.
                                if (closeToThresholdCount <= 10) {
                                    closeToThresholdCount++;
                                    return;
                                }
                            }

                            // Clears the cached face images before the spoof is reported.
                            if (isSpoof(result)) {
                                FormKeyManager.faceImageCache.clear();

                                if (!doNotCapture) {
                                    averageScore = result;
                                    onLiveFaceNotDetected();
                                }
                            }

                        }
                    }

                }
            }
        });
    }

    private int outlineColorFor(float score) {
        // The detected colour is used only for a real score while maskDetected is not set.
        if (isReal(score) && !faceProcessor.maskDetected) {
            return ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (detectedFaceOutlineAlpha * 255));
        } else {
            return ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
        }
    }

    /**
     * Picks the bucket and credentials for the upload environment. DEMO and KYC use the spoof
     * bucket, UAT uses the live bucket, and all three read the server URL from the stored previous
     * URL. An unknown environment sends empty strings. The faceProcessor itself is handed to the
     * upload task along with a fresh session id.
     */
    protected void uploadFaceData(String label) {
        String bucket = "sample_spoof_user";
        String password;
        String merch_no;
        String prod_id;
        String fidServerUrl;

        if (uploadEnvironment.equalsIgnoreCase("DEMO")) {
            fidServerUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            password = "DEMO_UPLOAD_PASSWORD";
            merch_no = "DEMO_MERCHANT_ID";
            prod_id = "DEMO_PRODUCT_ID";
        } else if (uploadEnvironment.equalsIgnoreCase("UAT")) {
            fidServerUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            bucket = "sample_live_user";
            password = "UAT_UPLOAD_PASSWORD";
            merch_no = "UAT_MERCHANT_ID";
            prod_id = "UAT_PRODUCT_ID";
        } else if (uploadEnvironment.equalsIgnoreCase("KYC")) {
            fidServerUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            password = "KYC_UPLOAD_PASSWORD";
            merch_no = "KYC_MERCHANT_ID";
            prod_id = "KYC_PRODUCT_ID";
        } else {
            fidServerUrl = "";
            bucket = "";
            password = "";
            merch_no = "";
            prod_id = "";
        }

        new GteEngineUploadFaceZipTask(getApplicationContext(), fidServerUrl, bucket, password, merch_no, createSessionId(), prod_id, label, faceProcessor, uploadEnvironment).execute(new String[0]);
    }

    /**
     * Always finishes this activity. The preview starts only once, and never in do-not-capture
     * mode. The retry count and auto-capture flag are passed on so the next capture can offer
     * manual capture.
     */
    private void launchPreview(ResponseStatusCode callResponse) {
        CommonUtils.setCapturestarttimeNull();
        if (!doNotCapture && !resultLaunched) {
            resultLaunched = true;
            Intent previewIntent = new Intent(PassiveFaceDetectionLandscapeActivity.this, FaceImagePreviewActivity.class);

            // Adds the retry type, success flag and passive marker to the shared extras bundle,
            // which the preview receives as FACE_DETECTION_BUNDLE.
            extras.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
            extras.putBoolean("IS_SUCCESS_CALL_BACK", successCallback);
            extras.putBoolean("IS_PASSIVE_FACE_DETECTION", true);

            previewIntent.putExtra("FACE_DETECTION_BUNDLE", extras);
            previewIntent.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
            previewIntent.putExtra("Retry_Count", retryCount);
            previewIntent.putExtra("Is_Auto_Capture", isAutoCapture ? "Y" : "N");
            previewIntent.putExtra("Response_Status_Code", callResponse);
            startActivity(previewIntent);
        }
        finish();
    }

    /**
     * Also resets the capture start time. Blank scores and times and a non-positive capture time
     * are left out; every value is written as a string. A null rect is written as four zeros, so
     * detectedRect is always present.
     */
    public static JSONObject buildImageConfig(String avgScore, String endTime, String location, String timezone, String maskScore, long capturetime, Rect detectedRect) {

        CommonUtils.setCapturestarttimeNull();
        JSONObject imgConfigJson = new JSONObject();

        try {
            if (!StringHelper.isBlank(avgScore)) {
                imgConfigJson.put("avg_score", avgScore);
            }

            if (!StringHelper.isBlank(maskScore)) {
                imgConfigJson.put("faceMaskScore", maskScore);
            }

            imgConfigJson.put("face_detection_method", "Passive");

            if (!StringHelper.isBlank(endTime)) {
                imgConfigJson.put("operationTime", endTime);
            }

            if (capturetime > 0) {
                imgConfigJson.put("captureTime", String.valueOf(capturetime));
            }

            // Example: Rect(10, 20, 110, 220) becomes
            // {"right":"110","top":"20","left":"10","bottom":"220"}.
            if (detectedRect != null) {

                JSONObject rectJson = new JSONObject();
                rectJson.put("right", String.valueOf(detectedRect.right));
                rectJson.put("top", String.valueOf(detectedRect.top));
                rectJson.put("left", String.valueOf(detectedRect.left));
                rectJson.put("bottom", String.valueOf(detectedRect.bottom));

                imgConfigJson.put("detectedRect", rectJson);
            } else {
                JSONObject rectJson = new JSONObject();
                rectJson.put("right", String.valueOf(0));
                rectJson.put("top", String.valueOf(0));
                rectJson.put("left", String.valueOf(0));
                rectJson.put("bottom", String.valueOf(0));

                imgConfigJson.put("detectedRect", rectJson);
            }

        } catch (JSONException ex) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + ex);
        }

        return imgConfigJson;
    }

    /**
     * Crops the capture to the region matching the on-screen view, then draws a snapshot of the
     * oval view over it. Example: a 2000x1000 screen and a 1280x960 image scale to 2000x1500, so
     * gapY is 250 and outer spans -250..1750. leftK is 250 * 100 / 1750 = 14 and topK is 0, so the
     * crop starts at x = 179 with width 1280 - 358 = 922 and full height 960.
     */
    private Bitmap cropToOval(Bitmap inputBitmap) {

        FrameSize scaledSize = scaleSize(screenWidth, screenHeight, inputBitmap.getWidth(), inputBitmap.getHeight());

        int gapY = (int) ((scaledSize.height - screenHeight) / 2.0);
        int outerLeft = -gapY;
        int outerRight = scaledSize.width - gapY;
        int outerTop = 0;
        int outerBottom = scaledSize.height;

        Rect outer = new Rect(outerLeft, outerTop, outerRight, outerBottom);

        Bitmap newView = captureView(ovalView);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#" + instructionBackgroundColor));
        paint.setAlpha((int) (instructionBackgroundAlpha * 255));

        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + instructionBackgroundColor), PorterDuff.Mode.SRC_ATOP));

        Rect outerOval = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
        Rect innerOval = new Rect(0, 0, newView.getWidth(), newView.getHeight());

        int left = outer.left;
        int top = outer.top;
        int right = outer.right;
        int bottom = outer.bottom;

        int leftK = Math.abs(left) * 100 / right;
        int topK = Math.abs(top) * 100 / bottom;

        int newLeft = outerOval.right * leftK / 100;
        int newTop = outerOval.bottom * topK / 100;
        // newRight and newBottom are a width and a height, trimmed by the left and top offsets on
        // both sides, as Bitmap.createBitmap expects.
        int newRight = outerOval.right - (newLeft * 2);
        int newBottom = outerOval.bottom - (newTop * 2);

        Bitmap croppedBitmap = Bitmap.createBitmap(inputBitmap, newLeft, newTop, newRight, newBottom);

        // createBitmap may return an immutable bitmap, so a mutable ARGB_8888 copy is made before
        // drawing on it.
        Bitmap output = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Rect outerOvalNew = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

        Canvas canvas = new Canvas(output);
        // The snapshot is stretched to the crop's size through a SRC_ATOP filter in
        // instructionBackgroundColor at instructionBackgroundAlpha, which fills the snapshot's
        // opaque shape with that colour.
        canvas.drawBitmap(newView, innerOval, outerOvalNew, paint);
        return output;
    }

    /**
     * Renders the view into a bitmap of its current size: its background, or white when it has
     * none, then its contents. A view that has not been laid out has zero size, and createBitmap
     * throws IllegalArgumentException.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Only the width sets the scale, and the height keeps the aspect ratio. Example: 1280x960
     * fitted to a width of 2000 gives 1.5625 and 2000x1500, even when that is taller than
     * maxHeight.
     */
    private PassiveFaceDetectionLandscapeActivity.FrameSize scaleSize(int maxWidth, int maxHeight, int currentWidth, int currentHeight) {

        // Scale so the width matches the available width
        float scale = maxWidth / (float) currentWidth;
        int newWidth = (int) (currentWidth * scale);
        int newHeight = (int) (currentHeight * scale);

        return new PassiveFaceDetectionLandscapeActivity.FrameSize(newWidth, newHeight);
    }

    /**
     * Simple width and height pair returned by scaleSize.
     */
    private class FrameSize {

        int width;
        int height;

        public FrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Multiplies by display density. Example: 24 dp at density 2.0 gives 48 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        return valueInDp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Called last in onCreate, after views are bound; the body is empty.
     */
    private void onSetupHook() {
    }

    /**
     * Runs for the given number of seconds with one-second ticks. Unlike the init timer, its
     * finish always times out unless sendResponse or onPause cancels it first.
     */
    private void startProcessingTimer(int seconds) {

        if (!doNotCapture) {
            processingTimer = new CountDownTimer(seconds * 1000, 1000) {
                @Override
                public void onFinish() {
                    Log.d(TAG, "Timer:: processing done!");
                    onCaptureTimeout();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "Timer:: face processing seconds remaining: " + millisUntilFinished / 1000);
                }
            }.start();
        }
    }
}
