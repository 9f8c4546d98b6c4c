/*
 * Runs a passive face liveness capture screen on top of a Fotoapparat camera preview. The camera
 * feeds frames through FrameProcessor2 into onFrameProcessed, which checks lighting, pose and face
 * size with FaceAnalyzer and passes each frame with a face to FaceProcessor. FaceProcessor reports
 * liveness through onResult. A live result with a saved image is cropped under the oval overlay
 * and stored in FaceDetectionActivity's static bitmaps, and sendResponse then opens a preview
 * activity or calls the SDK listener directly. Configuration is read from the intent bundle in
 * loadConfig and must be in place before bindViews and onResume use it. Two countdown timers, and
 * a retry counter that can unlock a manual capture button, limit how long an attempt lasts.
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives frame callbacks from FrameProcessor2 (onFrameProcessed) and liveness callbacks from
 * FaceProcessor (onResult, onSessionEnd). Both callbacks route their view changes through
 * runOnUiThread, so the handlers can be reached from a non-UI thread without touching views
 * directly.
 */
public class VideoIDFaceDetectionActivity extends AppCompatActivity implements FrameProcessor2.FrameAnalysisListener, FaceProcessor.Listener {

    /**
     * Ensures the failure path of sendResponse starts the background FaceDataUploadTask at most
     * once per activity instance.
     */
    private boolean offlineCallSent = false;
    /**
     * Set by onCaptureSuccess. It stops onResult from reporting success a second time, and it is
     * forwarded to the preview screen and to the upload task.
     */
    private boolean callbackSuccess = false;

    /**
     * Drawable resource ids parsed from FACE_PROGRESS_IMAGES and used as animation frames in their
     * listed order. When the list is empty, startProgressAnimation does nothing.
     */
    private ArrayList<Integer> progressImageIds = new ArrayList<>();
    /**
     * Milliseconds each progress frame stays on screen. FACE_PROGRESS_BAR_DELAY can override it.
     */
    private int progressBarDelay = 500;

    private AnimationDrawable progressAnimation;

    /**
     * Percentage of the visible base-view width and height removed from each side when sizing the
     * custom outline images. At the int default of 0, the outline images cover the whole visible
     * rectangle.
     */
    private static int paddingPercent;

    private boolean showCustomUi;
    /**
     * Stays true until the manual capture button is tapped. It is reported as "Y" or "N" under
     * Is_Auto_Capture.
     */
    private boolean autoCapture = true;
    private String autoCaptureFlag = "N";
    /**
     * Set once the success message is shown, so later frame hints in onFrameProcessed cannot
     * overwrite modelText.
     */
    private boolean resultDisplayed = false;
    /**
     * When false, onResult clears realOrSpoofText instead of writing the "Real" or "Spoof" label
     * into it.
     */
    public static boolean showStatusText;
    /**
     * When false, sendResponse replaces FaceProcessor's eventHistory with recentFaces before
     * uploading.
     */
    public static boolean keepEventHistory;
    private boolean enableBgr = false;
    private boolean enableCropping = false;
    private int saturationValue = 5;
    /**
     * Copied into FaceProcessor.historyEnabled. When set, sendResponse uploads the collected face
     * data once. The debug-only doNotCapture mode forces it on.
     */
    private boolean uploadFaceData = false;
    /**
     * The init timer runs from model readiness until the first steady face. The processing timer
     * runs after that. When either one expires, handleTimeout is called.
     */
    private CountDownTimer initTimer;
    private CountDownTimer processingTimer;

    /**
     * Static fractions in the range 0 to 1, derived from percentages in loadConfig. Because they
     * are static, values set by one launch carry over to the next launch unless that launch's
     * bundle overrides them.
     */
    public static float livenessThreshold = 0.9F;
    public static float spoofThreshold = 0.9F;
    public static float focusThreshold = 0.2F;

    /**
     * Flips to true the first time steady tracking starts in onFrameProcessed. That cancels the
     * init timer, starts the 20-second processing timer, and makes the init timer's onFinish skip
     * its timeout.
     */
    private boolean progressStarted = false;
    /**
     * Count of consecutive frames with no detected face. Reaching exactly 2 clears FaceProcessor's
     * history once per run of empty frames.
     */
    private int noFaceCount;
    /**
     * Number of non-live capture results tolerated because they fell within 0.1 below the liveness
     * threshold. Nothing in this class resets it.
     */
    private int nearThresholdCount;
    /**
     * Filtered count of bad-lighting frames. The light error hint shows while it is above 5.
     */
    private int lightIncorrectCount;

    /**
     * Pixel size derived from the decoded height of the left turn-arrow drawable in loadConfig.
     * The turn-arrow ids stay -1 unless exactly four entries are given.
     */
    private int arrowSizePx;
    private int turnArrowLeftRes = -1;
    private int turnArrowRightRes = -1;
    private int turnArrowUpRes = -1;
    private int turnArrowDownRes = -1;
    /**
     * Alternates between 1 and 0 on each frame's UI pass, so a hint with no error is only
     * refreshed on alternate frames.
     */
    int frameCounter;
    /**
     * manualCaptureEnabled turns on once retryCount passes manualCaptureRetryCount while
     * manualCaptureAllowed is set. After that, onFrameProcessed shows captureButton for in-oval
     * faces.
     */
    private boolean manualCaptureEnabled = false;
    private boolean manualCaptureAllowed = false;
    private boolean useBottomPadding = true;
    private int manualCaptureTime = 60;
    private int manualCaptureRetryCount = 2;

    /**
     * Custom view that draws the oval guide. This activity sets its ovalBounds, outlineColor and
     * outsidePaint.
     */
    OvalView ovalView;

    private final static String TAG = "PassiveFaceDetection";
    private String loginId = "";
    private String password = "";
    private String merchantId = "";
    private String productId = "";
    private String idServerUrl = "";
    private String productName = "";
    private String applicationCode = "";
    private String additionalDataJson = "";
    /**
     * Capture metadata from buildMetaData. It is handed to the preview activity as
     * IMAGE_CONFIG_DATA, or appended to SessionStore under "selfie" when no preview is shown.
     */
    private JSONObject imageConfigJson = new JSONObject();
    /**
     * Number of attempts so far. It arrives in the intent's Retry_Count extra and is sent back out
     * in the same extra when the preview is launched.
     */
    private int retryCount = 0;

    ImageView presenceView;
    private ImageButton captureButton;
    private ImageButton cameraSwitchButton;
    private ImageButton backButton;
    /**
     * The most recent frame seen while the manual capture button was visible. The capture button's
     * handler crops and submits this bitmap.
     */
    private Bitmap lastFrameBitmap = null;

    CameraView cameraView;
    private ImageView outlineImageView;
    private ImageView outsideOutlineImageView;
    private Button doneButton;
    private ProgressDialog progressDialog;
    /**
     * Colour fields hold hex digits without '#'; every use prefixes "#" before Color.parseColor.
     * Alpha fields are 0 to 1 and are scaled to 0 to 255 where used, for example 0.5 becomes 127.
     */
    private String backButtonColor = "487D95";
    private float backButtonAlpha = 1f;
    private String instructionButtonTextSize = "";
    private String faceOutlineColor = "FF0000";
    /**
     * Set once face data upload starts in sendResponse. After that, onPause no longer stops
     * FaceProcessor detection.
     */
    private boolean faceDataUploaded;
    /**
     * Debug-only data collection mode. It shows the done button, disables both timers, and
     * suppresses automatic success and spoof responses.
     */
    private boolean doNotCapture = false;
    private float faceOutlineAlpha = 1f;
    private String detectedOutlineColor = "6EB24C";
    private float detectedOutlineAlpha = 1f;
    private String outsideOutlineColor = "FFFFFF";
    private float outsideOutlineAlpha = 1f;
    private String detectedOutsideOutlineColor = "FFFFFF";
    private float detectedOutsideOutlineAlpha = 1f;

    /**
     * Both processors are rebuilt on every onResume, and frameProcessor is dropped in onPause, so
     * each resume starts with fresh detection state.
     */
    FrameProcessor2 frameProcessor;
    FaceProcessor faceProcessor;

    /**
     * Keeps the presence heartbeat in onResume rescheduling itself. onPause clears it.
     */
    boolean running = false;
    TextView modelText;
    private float capturePreviewInfoAlpha = 1f;
    private String capturePreviewInfoColor = "FFFFFF";

    private String instructionBgColor = "6EB24C";
    private float instructionBgAlpha = 1f;
    private String previewScreenMode = "ENABLE";
    private String passiveHintLabelColor = "808080";
    private float passiveHintLabelAlpha = 1f;
    private String passiveHintLabelSize = "";
    private String captureInfoText = "";

    private String headerLabelColor = "FFFFFF";
    private float headerLabelAlpha = 1f;
    private String headerLabelSize = "";
    private int headerTypefaceStyle = Typeface.NORMAL;
    private String headerTypefaceType = "DEFAULT";
    private int hintTypefaceStyle = Typeface.NORMAL;
    private String hintTypefaceType = "DEFAULT";

    TextView livenessText;
    TextView realOrSpoofText;
    private TextView frameInsideText;
    private String dataUploadEnvironment = "KYC";
    private String headerText;
    private int toggleCameraIconRes = -1;

    /**
     * Set when onResume runs before the liveness models are available. resumeAfterDownload then
     * restarts the screen once after they arrive.
     */
    private boolean modelsPending;
    private RelativeLayout baseView;
    private LinearLayout headerMessages;

    int permissionRequestCode = 1;

    String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Works out the lighting, head pose and dark-region checks for each frame. Its public fields,
     * such as headTooLow and meanBrightness, feed the hint text.
     */
    FaceAnalyzer frameAnalyzer = new FaceAnalyzer();

    /**
     * Overwritten in loadConfig from the APP_MODE extra. Only LivenessPrediction makes
     * realOrSpoofText visible, and that gates every decision in onResult.
     */
    FaceProcessor.CaptureMode mode = FaceProcessor.CaptureMode.DataCollection;
    private Bundle bundle;

    private boolean allowBothCamera = false;
    private boolean launchFrontCamera = true;
    private boolean showPreviewScreen = true;

    private float faceMaskScore;
    private float focusScore;
    private float captureScore;
    private boolean submitted;
    private float averageScore;

    /**
     * Display size in pixels, set in onCreate and used by cropAndOverlay to map the saved image
     * onto the screen.
     */
    public static int screenWidth;
    public static int screenHeight;

    private int outlineImageRes = -1;
    private int outsideOutlineImageRes = -1;

    private float faceHorizontalMargin = 0.0F;
    private float faceVerticalMargin = 0.0F;

    private String lightErrorMsg;
    private String lookStraightMsg;
    private String modelDownloadingMsg;
    private String darkErrorMsg;
    private String successMsg;
    private String moveCloserMsg;
    private String moveAwayMsg;
    private String moveHeadUpMsg;
    private String moveHeadDownMsg;
    private String securityKeyMsg;
    private String maskMsg;
    private String notInFocusMsg;
    private String multipleFacesMsg;

    /**
     * Ensures showResultAndFinish starts FaceImagePreviewActivity at most once.
     */
    boolean previewLaunched;

    Handler uiHandler = new Handler();

    /**
     * Time of the last frame that contained a face. The heartbeat shows the online icon while this
     * is under a second old.
     */
    long startTime = System.currentTimeMillis();

    int counter = 0;

    Fotoapparat camera;

    /**
     * Lens currently in use. createCamera and the switch button update it, and it is mirrored into
     * frameProcessor.isFrontCamera.
     */
    boolean frontCamera;

    /**
     * Used only by the camera switch button. It holds the same selectors as createCamera minus the
     * lens and logger, and the switch handler sets the current frameProcessor on it before each
     * build.
     */
    private CameraConfiguration.Builder cameraConfigBuilder = CameraConfiguration.builder()
            .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
            .previewResolution(AspectRatioSelectorsKt.standardRatio(
                    // Pick a preview size that is closest to 640x480.
                    new Function1<Iterable<Resolution>, Resolution>() {
                        @Override
                        public Resolution invoke(Iterable<Resolution> iterable) {
                            // Linear scan that keeps the resolution whose pixel area is closest to
                            // 307200 (640x480). For example, 800x600 differs by 172800 and 352x288
                            // by 205824, so 800x600 wins. On a tie the earlier entry is kept. An
                            // empty iterable makes the first next() throw NoSuchElementException.
                            Iterator<Resolution> itr = iterable.iterator();
                            Resolution closest = itr.next();
                            while (itr.hasNext()) {
                                Resolution res = itr.next();
                                if (Math.abs(res.getArea() - (640 * 480)) < Math.abs(closest.getArea() - (640 * 480))) {
                                    closest = res;
                                }
                            }

                            Log.d(TAG, "Setting preview resolution to: " + closest);

                            return closest;
                        }
                    }
            ))
            .focusMode(SelectorsKt.firstAvailable(
                    FocusModeSelectorsKt.continuousFocusVideo(),
                    FocusModeSelectorsKt.autoFocus(),
                    FocusModeSelectorsKt.fixed()
            ))
            .flash(
                    SelectorsKt.firstAvailable(
                            FlashSelectorsKt.off(),
                            FlashSelectorsKt.torch()
                    )
            ).sensorSensitivity(
                    DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity()
            )
            .frameProcessor(frameProcessor)
            .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99));

    @Override
    public void onBackPressed() {
        backButton.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Idm.setActivity(this, true);
        // Keeps the display awake for the whole capture session and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.passive_face_detection);

        getSupportActionBar().hide();

        // Restores the previously saved model download URLs into ClientState. An empty string is
        // stored when a preference is absent.
        ClientState.livenessModelUrl = PreferenceUtils.getPreference(this, FaceLivenessModelDownloadTask.saveUrlKey, "");

        ClientState.faceMaskModelUrl = PreferenceUtils.getPreference(this, FaceMaskModelDownloadTask.saveFaceMaskUrlKey, "");

        ClientState.focusModelUrl = PreferenceUtils.getPreference(this, FaceFocusModelDownloader.modelUrlKey, "");

        // Must run before bindViews, which reads colours, flags and mode that only loadConfig
        // fills in.
        loadConfig();

        loadLabels();

        // Only asks for the camera permission; onCreate continues without waiting for the answer.
        if (!hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Raw pixel dimensions of the default display, later used to scale saved images in
        // cropAndOverlay.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        bindViews();

        initUi();

        CommonUtils.markStartTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // running goes false first so the heartbeat stops rescheduling. Any exception, for
            // example from a camera that was never built, is caught and printed, so teardown stops
            // at that step.
            running = false;
            camera.stop();
            // Detection is left running once the upload has started, because faceProcessor was
            // handed to the upload task in uploadFaceData.
            if (!faceDataUploaded) {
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

    @Override
    protected void onResume() {

        // Clears the capture start time so the first frame after resuming sets it again in
        // onFrameProcessed.
        CommonUtils.setCapturestarttimeNull();

        super.onResume();

        try {

            running = true;

            // A new FrameProcessor2 is made on every resume, because onPause nulls the previous
            // one.
            frameProcessor = new FrameProcessor2(this);
            frameProcessor.orientation = getBaseContext().getResources().getConfiguration().orientation;

            // A fresh FaceProcessor for the current mode, with this activity as its result
            // listener.
            faceProcessor = new FaceProcessor(this, mode, "gs://faceid-app.example", "prd", this);

            ImageProcessingSDK.isEnableDebug();

            // Percent to fraction, for example 50 becomes 0.5. A missing key reads as -1. Only
            // negative values keep FaceProcessor's own default.
            int eyeOpenThreshold = bundle.getInt("EYES_OPEN_THRESHOLD", -1);
            if (eyeOpenThreshold >= 0) {
                faceProcessor.eyeOpenThreshold = eyeOpenThreshold / 100f;
            }

            // Posted so it runs after layout, when the oval view has real dimensions. The oval is
            // 3:4, centred vertically, and inset by horizontalMargin. For a 1080x1920 view with
            // horizontalMargin 0.1: ovalHeight = 1440, verticalMargin = 240, vertical = (240 +
            // 144) * 100 / 1920 = 20, giving bounds left 108, top 384, right 972, bottom 1536.
            ovalView.post(new Runnable() {
                @Override
                public void run() {

                    float ovalWidth = ovalView.getWidth();
                    float ovalHeight = ovalView.getHeight();

                    // Replaces the measured height with a 3:4 oval height derived from the width.
                    ovalHeight = ovalWidth * 4f / 3f;

                    float verticalMargin = (ovalView.getHeight() - ovalHeight) / 2f;

                    float vertical = (verticalMargin + faceProcessor.horizontalMargin * ovalHeight) * 100f / ovalView.getHeight();

                    ovalView.ovalBounds = new RectF(
                            ovalView.getWidth() * faceProcessor.horizontalMargin, //left
                            ovalView.getHeight() * vertical / 100f,
                            ovalView.getWidth() * (1f - faceProcessor.horizontalMargin), //right
                            ovalView.getHeight() * (1 - vertical / 100f)
                    );

                    ovalView.postInvalidate();

                    // calculate top margin based on oval shape
                    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    if (ImageProcessingSDK.isEnableDebug()) {
                        lParams.topMargin = 20;
                        frameInsideText.setVisibility(View.INVISIBLE);
                    } else {
                        // Puts the header a third of the way down to the oval's top edge, minus 10
                        // px. With an oval top of 384 the margin is 118. Debug builds use a fixed
                        // 20 px and hide the header text.
                        lParams.topMargin = (int) (ovalView.getHeight() * vertical / 100f) / 3 - 10;
                    }
                    lParams.leftMargin = 10;
                    lParams.rightMargin = 10;

                    headerMessages.setLayoutParams(lParams);
                }
            });

            // Builds the camera after frameProcessor exists, because createCamera writes into it
            // and attaches it to the pipeline.
            camera = createCamera(launchFrontCamera);
            if (camera != null) {
                camera.start();
            }

            // One-second heartbeat that shows the online presence icon when a face was seen during
            // the last second, and the offline icon otherwise. It re-posts itself only while
            // running is true. resumeAfterDownload removes pending callbacks before calling
            // onResume, so a second loop is not stacked.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long time = Math.abs(System.currentTimeMillis() - startTime);
                    Log.d("Timer", "" + time);
                    if (time < 1000) {
                        presenceView.setImageResource(android.R.drawable.presence_online);
                    } else {
                        presenceView.setImageResource(android.R.drawable.presence_offline);
                    }

                    if (running) {
                        uiHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);

            // Without models, the init timer is deferred. onFrameProcessed later calls
            // resumeAfterDownload, which re-runs onResume with the models present, and that run
            // starts the 15-second timer.
            if (!ImageProcessingSDK.isModelDownloaded) {
                modelsPending = true;
            } else {
                startInitTimer(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleTimeout() {
        // With manual capture allowed, each timeout counts as a retry. Once retryCount passes the
        // limit, the manual button is unlocked instead of ending the attempt. With a limit of 2,
        // the third timeout takes retryCount to 3 and enables manual capture. Without manual
        // capture, every timeout sends OPERATION_TIMEOUT.
        if (manualCaptureAllowed) {
            retryCount++;
        }
        if (manualCaptureAllowed && retryCount > manualCaptureRetryCount) {
            manualCaptureEnabled = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.OPERATION_TIMEOUT);
        }
    }

    public static String buildSessionId() {
        // Builds "IDMSDK1_" plus epoch milliseconds, then "_" plus the hardware id only when that
        // id is not blank, then "_" plus a random suffix from FormKeyManager.
        String id = "IDMSDK1_" + (new Date()).getTime();
        id = (StringHelper.isBlank(ImageProcessingSDK.getHardwareId()) ? id : id + "_" + ImageProcessingSDK.getHardwareId()) + "_" + FormKeyManager.generateRandomSuffix();
        return id;
    }

    private void bindViews() {
        baseView = (RelativeLayout) findViewById(R.id.face_detection_baseview);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        modelText = findViewById(R.id.modelTextView);
        captureButton = findViewById(R.id.capture_btn);
        headerMessages = findViewById(R.id.linear_layout_header_messages);

        doneButton = findViewById(R.id.fd_done_button);
        // The done button exists only for the debug data collection mode.
        doneButton.setVisibility(doNotCapture ? View.VISIBLE : View.GONE);

        captureButton.setColorFilter(Color.DKGRAY);

        livenessText = findViewById(R.id.liveness);
        if (ImageProcessingSDK.isEnableDebug()) {
            livenessText.setVisibility(View.VISIBLE);
        } else {
            livenessText.setVisibility(View.GONE);
        }

        realOrSpoofText = findViewById(R.id.realOrSpoofView);

        presenceView = findViewById(R.id.presenceView);

        // Created in code and added to baseView only when custom outline images are configured in
        // the layout pass below.
        outlineImageView = new ImageView(this);
        outsideOutlineImageView = new ImageView(this);

        backButton = findViewById(R.id.back_img_button);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        // Color.parseColor throws IllegalArgumentException when the configured hex string is not a
        // valid colour.
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        ovalView = findViewById(R.id.oval);

        ovalView.outsidePaint.setColor(Color.parseColor("#" + outsideOutlineColor));
        ovalView.outsidePaint.setAlpha((int) (outsideOutlineAlpha * 255));

        // Combines the configured hex colour with its 0 to 1 alpha scaled to 0 to 255, for example
        // alpha 1 becomes 255.
        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));

        cameraSwitchButton = (ImageButton) findViewById(R.id.camera_switch);
        // The lens toggle appears only when the bundle sets ALLOW_BOTH_CAMERA.
        cameraSwitchButton.setVisibility(allowBothCamera ? View.VISIBLE : View.GONE);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Flips the lens and rebuilds the configuration with the current
                    // frameProcessor so frames keep flowing. It then updates the processor's
                    // front-camera flag. A custom toggle icon stays the same for both lenses,
                    // while the default icons follow the new lens.
                    if (frontCamera) {
                        frontCamera = false;
                        camera.switchTo(LensPositionSelectorsKt.back(), cameraConfigBuilder.frameProcessor(frameProcessor).build());
                    } else {
                        frontCamera = true;
                        camera.switchTo(LensPositionSelectorsKt.front(), cameraConfigBuilder.frameProcessor(frameProcessor).build());
                    }

                    frameProcessor.isFrontCamera = frontCamera;

                    if (toggleCameraIconRes > -1) {
                        cameraSwitchButton.setImageResource(toggleCameraIconRes);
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
        // Initial toggle icon: a custom icon if configured, otherwise the icon matching the launch
        // lens.
        if (toggleCameraIconRes > -1) {
            cameraSwitchButton.setImageResource(toggleCameraIconRes);
        } else {
            if (launchFrontCamera) {
                cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
            } else {
                cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
            }
        }

        // In DataCollection mode realOrSpoofText is hidden, which leaves onResult only updating
        // livenessText.
        if (mode == FaceProcessor.CaptureMode.DataCollection) {
            if (ImageProcessingSDK.isEnableDebug()) {
                livenessText.setVisibility(View.VISIBLE);
            } else {
                livenessText.setVisibility(View.GONE);
            }
            realOrSpoofText.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.envView).setVisibility(View.GONE);

        // Posted so the visible rectangle is measured after layout. width and height hold the
        // right and bottom coordinates. For a 1080x1920 rect at 0,0 with paddingPercent 10,
        // paddingX = 108 and paddingY = 192 (or 108 when useBottomPadding is false), giving an
        // 864x1536 outline placed at 108,192.
        baseView.post(new Runnable() {
            @Override
            public void run() {
                Rect box = new Rect();
                baseView.getGlobalVisibleRect(box);

                int x = box.left;
                int y = box.top;

                int width = box.right;
                int height = box.bottom;

                DebugLogger.log(TAG, "FACE : faceDetectionBaseView : left: " + x + " top: " + y + " right: " + width + " bottom: " + height);

                int paddingX = (paddingPercent * width) / 100;

                int paddingY = (paddingPercent * height) / 100;

                if (!useBottomPadding) {
                    paddingY = paddingX;
                }

                DebugLogger.log(TAG, "FACE : faceDetectionBaseView2 :  xPadding: " + paddingX + " yPadding: " + paddingY);

                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width - (paddingX * 2), height - (paddingY * 2));

                lParams.setMargins(x + paddingX, y + paddingY, 0, 0);

                // A configured custom outline image replaces the drawn oval. The outside outline
                // image is handled the same way just below.
                if (showCustomUi && outlineImageRes > -1) {
                    outlineImageView.setImageDrawable(ContextCompat.getDrawable(VideoIDFaceDetectionActivity.this, outlineImageRes));
                    outlineImageView.setLayoutParams(lParams);
                    outlineImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    baseView.addView(outlineImageView);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    outlineImageView.setVisibility(View.GONE);
                }

                if (showCustomUi && outsideOutlineImageRes > -1) {
                    outsideOutlineImageView.setImageDrawable(ContextCompat.getDrawable(VideoIDFaceDetectionActivity.this, outsideOutlineImageRes));
                    outsideOutlineImageView.setLayoutParams(lParams);
                    outsideOutlineImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    baseView.addView(outsideOutlineImageView);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    outsideOutlineImageView.setVisibility(View.GONE);
                }
            }
        });

        frameInsideText = (TextView) findViewById(R.id.frame_face_inside_txtview);
        Typeface headerTypeface = Typeface.DEFAULT;
        // Case-insensitive mapping from a typeface name to a system typeface. Any other value,
        // including "DEFAULT", falls back to Typeface.DEFAULT.
        headerTypeface = "SANS_SERIF".equalsIgnoreCase(headerTypefaceType) ? Typeface.SANS_SERIF : "SERIF".equalsIgnoreCase(headerTypefaceType) ? Typeface.SERIF : "MONOSPACE".equalsIgnoreCase(headerTypefaceType) ? Typeface.MONOSPACE : "DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        frameInsideText.setText(headerText);
        frameInsideText.setTypeface(headerTypeface, headerTypefaceStyle);
        frameInsideText.setTextColor(Color.parseColor("#" + headerLabelColor));
        frameInsideText.setAlpha(headerLabelAlpha);

        if (!StringHelper.isBlank(headerLabelSize)) {
            // The size string is read as scaled pixels. Float.valueOf throws NumberFormatException
            // for non-numeric text.
            frameInsideText.setTextSize(Float.valueOf(headerLabelSize));
        }

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual capture: the result is marked as not auto-captured. It acts only when a
                // frame was kept while the button was shown.
                autoCapture = false;
                if (lastFrameBitmap != null) {
                    Bitmap croppedBitmap = cropAndOverlay(lastFrameBitmap);

                    try {
                        // Fills the shared bitmaps the preview screen reads. The metadata gets a
                        // null bounding box, so detectedRect is written as zeros.
                        FaceDetectionActivity.faceBitmap = lastFrameBitmap;
                        if (croppedBitmap != null) {
                            FaceDetectionActivity.processedFaceBitmap = FaceDetectionActivity.ovalFaceBitmap = croppedBitmap;
                        } else {
                            FaceDetectionActivity.processedFaceBitmap = FaceDetectionActivity.ovalFaceBitmap = lastFrameBitmap;
                        }

                        imageConfigJson = buildMetaData(captureScore + "", String.valueOf(CommonUtils.getEndTime()), ClientState.getLocation(), ClientState.getTimezone(), faceMaskScore + "", CommonUtils.getCapturetime(), null, focusScore + "");
                    } catch (Exception exc) {
                        DebugLogger.log(TAG, "onCameraFrame captureButton Exc: " + exc.getMessage());
                    }

                    // Goes straight to the preview without sendResponse, so no face data upload or
                    // listener callback happens here.
                    showResultAndFinish(ResponseStatusCode.SUCCESS);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting submitted makes onFrameProcessed ignore further frames while the dialog
                // is open.
                submitted = true;
                // The vector reference is taken at tap time and put back on faceProcessor when OK
                // is pressed, so the average uses that same vector.
                Vector<FaceProcessor.FrameRecord> recentFaces = faceProcessor.recentFaces;
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoIDFaceDetectionActivity.this);
                builder.setMessage("Do you want to submit data for training?");
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        faceProcessor.recentFaces = recentFaces;

                        // Averages only positive liveness scores. For example, 0.95, 0 and 0.85
                        // give 1.8 / 2 = 0.9, which is live at the default 0.9 threshold. With no
                        // positive scores the average stays 0 and the spoof path runs.
                        float livenessSum = 0;
                        float count = 0;
                        if (recentFaces != null && recentFaces.size() > 0) {
                            for (int i = 0; faceProcessor.recentFaces.size() > i; i++) {
                                FaceProcessor.FrameRecord frs = (FaceProcessor.FrameRecord) faceProcessor.recentFaces.get(i);
                                float s = frs.getLivenessScore();
                                if (s > 0) {
                                    livenessSum += s;
                                    count++;
                                }
                            }
                        }

                        float averageScore = 0F;
                        if (count > 0F) {
                            averageScore = livenessSum / count;
                        }
                        VideoIDFaceDetectionActivity.this.averageScore = averageScore;

                        if (isLive(averageScore)) {
                            onCaptureSuccess();
                        } else {
                            onSpoofDetected();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the dialog cancels the whole attempt.
                        onCancel();
                    }
                });

                builder.create().show();
            }
        });

        Typeface hintTypeface = Typeface.DEFAULT;
        // Same name-to-typeface mapping as the header, applied to the hint label.
        hintTypeface = "SANS_SERIF".equalsIgnoreCase(hintTypefaceType) ? Typeface.SANS_SERIF : "SERIF".equalsIgnoreCase(hintTypefaceType) ? Typeface.SERIF : "MONOSPACE".equalsIgnoreCase(hintTypefaceType) ? Typeface.MONOSPACE : "DEFAULT_BOLD".equalsIgnoreCase(hintTypefaceType) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        modelText.setTypeface(hintTypeface, hintTypefaceStyle);
        modelText.setTextColor(Color.parseColor("#" + passiveHintLabelColor));
        modelText.setAlpha(passiveHintLabelAlpha);
        if (!StringHelper.isBlank(passiveHintLabelSize)) {
            modelText.setTextSize(Float.valueOf(passiveHintLabelSize));
        }

    }

    private void loadLabels() {
        // Each message prefers the SDK's label for its key and falls back to the bundled string
        // resource when that label is blank.
        lightErrorMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_too_much_ligth_error"))
                ? ImageProcessingSDK.getLabelForKey("vid_too_much_ligth_error") : getString(R.string.fd_too_much_ligth_error);

        lookStraightMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_look_straight_msg"))
                ? ImageProcessingSDK.getLabelForKey("vid_look_straight_msg") : getString(R.string.fd_look_straight_msg);

        modelDownloadingMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_face_model_downloading"))
                ? ImageProcessingSDK.getLabelForKey("fd_face_model_downloading") : getString(R.string.fd_face_model_downloading);

        headerText = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_selfie_header_text"))
                ? ImageProcessingSDK.getLabelForKey("vid_selfie_header_text") : getString(R.string.fd_frame_face_inside);

        darkErrorMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_too_dark_error"))
                ? ImageProcessingSDK.getLabelForKey("vid_too_dark_error") : getString(R.string.fd_too_dark_error);

        successMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_face_capture_success_msg"))
                ? ImageProcessingSDK.getLabelForKey("vid_face_capture_success_msg") : getString(R.string.face_capture_success_msg);

        moveCloserMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_move_face_closer"))
                ? ImageProcessingSDK.getLabelForKey("vid_move_face_closer") : getString(R.string.move_face_closer);
        moveAwayMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_move_face_away"))
                ? ImageProcessingSDK.getLabelForKey("vid_move_face_away") : getString(R.string.move_face_away);

        moveHeadUpMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_move_head_up"))
                ? ImageProcessingSDK.getLabelForKey("vid_move_head_up") : getString(R.string.move_head_up);
        moveHeadDownMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_move_head_down"))
                ? ImageProcessingSDK.getLabelForKey("vid_move_head_down") : getString(R.string.move_head_down);

        securityKeyMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("fd_security_key_not_present"))
                ? ImageProcessingSDK.getLabelForKey("fd_security_key_not_present") : getString(R.string.fd_security_key_not_present);

        maskMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_face_mask_detected"))
                ? ImageProcessingSDK.getLabelForKey("vid_face_mask_detected") : getString(R.string.face_mask_detected);

        notInFocusMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_face_not_in_focus"))
                ? ImageProcessingSDK.getLabelForKey("vid_face_not_in_focus") : getString(R.string.face_not_in_focus);

        multipleFacesMsg = !StringHelper.isBlank(ImageProcessingSDK.getLabelForKey("vid_multiple_faces_found"))
                ? ImageProcessingSDK.getLabelForKey("vid_multiple_faces_found") : getString(R.string.multiple_faces_detected);
    }

    private String scoreLabel(float score) {
        // Uses the same inclusive rule as isLive, so the label always matches the live decision
        // for a score.
        return isLive(score) ? "Real" : "Spoof";
    }

    private boolean isBelowSpoofThreshold(float score) {
        // Strictly below: a score equal to spoofThreshold is not treated as spoof.
        return score < spoofThreshold;
    }

    private boolean isLive(float score) {
        // Inclusive: with the default threshold of 0.9, a score of exactly 0.9 counts as live.
        return score >= livenessThreshold;
    }

    private void startInitTimer(int delaySeconds) {
        // No timer runs in doNotCapture mode. On expiry, a timeout is raised only if steady
        // tracking never started.
        if (!doNotCapture) {
            initTimer = new CountDownTimer(delaySeconds * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "Timer:: init seconds remaining: " + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Timer:: init done!");
                    if (!progressStarted) {
                        handleTimeout();
                    }
                }
            }.start();
        }
    }

    private void startProcessingTimer(int delaySeconds) {
        // Runs after tracking starts. Unless sendResponse or onPause cancels it first, its expiry
        // always calls handleTimeout.
        if (!doNotCapture) {
            processingTimer = new CountDownTimer(delaySeconds * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "Timer:: face processing seconds remaining: " + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Timer:: processing done!");
                    handleTimeout();
                }
            }.start();
        }
    }

    private void stopProgressAnimation() {
        if (progressAnimation != null) {
            progressAnimation.stop();
        }
    }

    private void startProgressAnimation() {
        // Builds a new AnimationDrawable from the configured frames on each call and puts it on
        // outlineImageView in place of the static outline image.
        if (!progressImageIds.isEmpty() && progressImageIds.size() > 0) {
            progressAnimation = new AnimationDrawable();
            for (Integer imgResId : progressImageIds) {
                progressAnimation.addFrame(getResources().getDrawable(imgResId), progressBarDelay);
            }
            outlineImageView.setImageDrawable(progressAnimation);
            progressAnimation.start();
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

    private void initUi() {
    }

    @Override
    public void onSessionEnd() {
    }

    private void resumeAfterDownload() {
        // One-shot restart: the flag is cleared first, so calls on later frames do nothing. It
        // stops the camera and detection and removes the heartbeat callbacks, then re-runs
        // onResume to rebuild both processors with the models in place.
        if (modelsPending) {
            modelsPending = false;
            dismissProgressDialog();
            if (camera != null) {
                camera.stop();
            }
            try {
                faceProcessor.stopDetection();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            uiHandler.removeCallbacksAndMessages(null);
            onResume();
        }
    }

    private void restartDetection() {
        resumeAfterDownload();
    }

    private void recycleBitmaps() {
        // Releases the three shared capture bitmaps and clears the fields. processedFaceBitmap and
        // ovalFaceBitmap are often the same object, and the isRecycled checks stop it from being
        // recycled twice. Called before showing the preview for a failed attempt.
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

    private void dismissProgressDialog() {
        // Posted to the UI thread so it can be called from any thread. Any failure while
        // dismissing is ignored.
        runOnUiThread(() -> {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception exc) {
                //Nothing to do
            }
        });
    }

    private Fotoapparat createCamera(boolean front) {
        // Records the lens on both the activity and frameProcessor before building, so the first
        // frames carry the right flag. Requires frameProcessor to be non-null, which onResume
        // guarantees.
        frontCamera = front;
        frameProcessor.isFrontCamera = front;

        Function1 lensSelector = front ? LensPositionSelectorsKt.front() : LensPositionSelectorsKt.back();

        return Fotoapparat
                .with(this)
                .into(cameraView)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
                .previewResolution(AspectRatioSelectorsKt.standardRatio(
                        // Pick a preview size that is closest to 640x480.
                        new Function1<Iterable<Resolution>, Resolution>() {
                            @Override
                            public Resolution invoke(Iterable<Resolution> iterable) {
                                // Same closest-to-640x480 search as in cameraConfigBuilder.
                                Iterator<Resolution> itr = iterable.iterator();
                                Resolution closest = itr.next();
                                while (itr.hasNext()) {
                                    Resolution res = itr.next();
                                    if (Math.abs(res.getArea() - (640 * 480)) < Math.abs(closest.getArea() - (640 * 480))) {
                                        closest = res;
                                    }
                                }

                                Log.d(TAG, "Setting preview resolution to: " + closest);

                                return closest;
                            }
                        }
                ))
                .lensPosition(lensSelector)
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .flash(
                        SelectorsKt.firstAvailable(
                                FlashSelectorsKt.off(),
                                FlashSelectorsKt.torch()
                        )
                ).sensorSensitivity(
                        DeviceConfig.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity()
                )
                .frameProcessor(frameProcessor)
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                .build();
    }

    public void loadConfig() {

        // Requires the FACE_DETECTION_BUNDLE extra. Without it, the bundle reads below throw
        // NullPointerException.
        mode = (FaceProcessor.CaptureMode) getIntent().getSerializableExtra("APP_MODE");

        bundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        loginId = bundle.getString("loginId", "");
        password = bundle.getString("password", "");
        applicationCode = bundle.getString("applicationCode", "");
        merchantId = bundle.getString("merchantId", "");
        productId = bundle.getString("productId", "");
        productName = bundle.getString("productName", "");
        idServerUrl = bundle.getString("IDServerUrl", "");
        additionalDataJson = bundle.getString("additionalDataJSON", "");
        // Each value keeps the field's current default when its key is absent.
        offlineBackgroundCall = bundle.getBoolean("OFFLINE_BACKGROUND_CALL", offlineBackgroundCall);
        manualCaptureAllowed = bundle.getBoolean("enable_manual_capture_button", manualCaptureAllowed);
        manualCaptureTime = bundle.getInt("manual_capture_time", manualCaptureTime);
        manualCaptureRetryCount = bundle.getInt("manual_capture_retry_count", manualCaptureRetryCount);
        // Read from the intent's top-level extras, not the bundle, matching where
        // showResultAndFinish writes it.
        retryCount = getIntent().getIntExtra("Retry_Count", retryCount);

        showPreviewScreen = bundle.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);
        launchFrontCamera = bundle.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);

        backButtonColor = bundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = bundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);

        instructionBgColor = bundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", instructionBgColor);
        instructionBgAlpha = bundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", instructionBgAlpha);

        headerLabelColor = bundle.getString("HEADER_TEXT_LABEL_COLOR", headerLabelColor);
        headerLabelAlpha = bundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerLabelAlpha);
        headerLabelSize = bundle.getString("HEADER_TEXT_LABEL_SIZE", headerLabelSize);

        headerTypefaceType = bundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = bundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        previewScreenMode = bundle.getString("fd_preview_screen", previewScreenMode);
        capturePreviewInfoColor = bundle.getString("fd_capture_preview_info_color", capturePreviewInfoColor);
        capturePreviewInfoAlpha = bundle.getFloat("fd_capture_preview_info_color_alpha", capturePreviewInfoAlpha);

        headerLabelSize = bundle.getString("HEADER_TEXT_LABEL_SIZE", headerLabelSize);
        instructionButtonTextSize = bundle.getString("fd_instruction_button_txt_size", instructionButtonTextSize);

        passiveHintLabelColor = bundle.getString("fd_passive_text_hint_label_color", passiveHintLabelColor);
        passiveHintLabelAlpha = bundle.getFloat("fd_passive_text_hint_label_color_alpha", passiveHintLabelAlpha);
        passiveHintLabelSize = bundle.getString("fd_passive_text_hint_label_size", passiveHintLabelSize);

        hintTypefaceType = bundle.getString("TYPEFACE_TYPE", hintTypefaceType);
        hintTypefaceStyle = bundle.getInt("TYPEFACE_STYLE", hintTypefaceStyle);

        faceOutlineColor = bundle.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = bundle.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);

        detectedOutlineColor = bundle.getString("DETECTED_FACE_OUTLINE_COLOR", detectedOutlineColor);
        detectedOutlineAlpha = bundle.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedOutlineAlpha);

        outsideOutlineColor = bundle.getString("OUTSIDE_FACE_OUTLINE_COLOR", outsideOutlineColor);
        outsideOutlineAlpha = bundle.getFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideOutlineAlpha);

        detectedOutsideOutlineColor = bundle.getString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideOutlineColor);
        detectedOutsideOutlineAlpha = bundle.getFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideOutlineAlpha);

        dataUploadEnvironment = bundle.getString("fd_data_upload_environment", dataUploadEnvironment);

        // These reads have no default, so a missing key gives false or 0. For SATURATION_VALUE
        // that replaces the field's initial 5 with 0.
        allowBothCamera = bundle.getBoolean("ALLOW_BOTH_CAMERA");

        enableCropping = bundle.getBoolean("ENABLE_CROPPING");
        saturationValue = bundle.getInt("SATURATION_VALUE");

        uploadFaceData = bundle.getBoolean("UPLOAD_FACE_DATA");
        // doNotCapture is honoured only in debug builds, and it always turns on face data upload.
        if (ImageProcessingSDK.isEnableDebug()) {
            doNotCapture = bundle.getBoolean("ENABLE_DONOTCAPTURE");
            if (doNotCapture) {
                uploadFaceData = true;
            }
        }

        enableBgr = bundle.getBoolean("ENABLE_BGR");

        // Static FaceProcessor settings, applied before onResume constructs the processor.
        FaceProcessor.cropFace = enableCropping;
        FaceProcessor.debugLevel = saturationValue;
        FaceProcessor.historyEnabled = uploadFaceData;

        ClientState.enableBgr = enableBgr;

        int livenessThresholdPercent = bundle.getInt("PASSIVE_FACEDETECTION_THRESHOLD");

        // Percent to fraction, for example 85 becomes 0.85. Zero or a missing key keeps the
        // previous static value.
        if (livenessThresholdPercent > 0) {
            livenessThreshold = (float) livenessThresholdPercent / 100F;
        }

        // Same percent-to-fraction rule as the liveness threshold: zero or a missing key keeps the
        // previous static value.
        int focusThresholdPercent = bundle.getInt("FOCUS_THRESHOLD");

        if (focusThresholdPercent > 0) {
            focusThreshold = (float) focusThresholdPercent / 100F;
        }

        // Unlike the two thresholds above, 0 is accepted here. A missing key reads as -1, which
        // keeps the previous static value; an explicit 0 sets spoofThreshold to 0.0, and
        // isBelowSpoofThreshold then holds only for negative scores.
        int spoofThresholdPercent = bundle.getInt("SPOOF_DETECTION_THRESHOLD", -1);

        if (spoofThresholdPercent >= 0) {
            spoofThreshold = (float) spoofThresholdPercent / 100F;
        }

        String val = bundle.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if (!StringHelper.isBlank(val)) {
            // Resource ids are passed as decimal strings. A non-numeric value throws
            // NumberFormatException out of onCreate.
            toggleCameraIconRes = Integer.parseInt(val);
        }

        val = bundle.getString("SHOW_CUSTOM_UI", "");
        if (!StringHelper.isBlank(val)) {
            // Only the exact string "Y" turns the custom UI on; any other non-blank value turns it
            // off.
            showCustomUi = val.equals("Y");
        }

        val = bundle.getString("FACE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(val)) {
            outlineImageRes = Integer.parseInt(val);
        }

        val = bundle.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if (!StringHelper.isBlank(val)) {
            outsideOutlineImageRes = Integer.parseInt(val);
        }

        val = bundle.getString("FACE_PROGRESS_IMAGES", "");

        if (!StringHelper.isBlank(val)) {
            // Comma-separated resource ids. Entries that fail to parse are skipped: "12, 34" keeps
            // 12 but drops " 34", because Integer.parseInt rejects the leading space.
            String[] progressImageArray = val.split(",");

            if (progressImageArray != null && progressImageArray.length > 0)
            {
                for (int i = 0; i < progressImageArray.length; i++) {
                    String imgId = progressImageArray[i];

                    try {
                        int imgResId = Integer.parseInt(imgId);
                        progressImageIds.add(imgResId);
                    } catch (Exception e) {
                        //Nothing to do
                    }
                }
            }

        }

        val = bundle.getString("FACE_PROGRESS_BAR_DELAY", "");
        if (!StringHelper.isBlank(val)) {
            progressBarDelay = Integer.parseInt(val);
        }

        val = bundle.getString("FACE_TURN_ARROW_LIST", "");
        if (!StringHelper.isBlank(val)) {
            String[] arrows = val.split(",");
            // Needs exactly four entries in the order left, right, up, down. Any other count
            // leaves all four at -1.
            if (arrows.length == 4) {
                turnArrowLeftRes = CommonUtils.parseInt(arrows[0], -1);
                turnArrowRightRes = CommonUtils.parseInt(arrows[1], -1);
                turnArrowUpRes = CommonUtils.parseInt(arrows[2], -1);
                turnArrowDownRes = CommonUtils.parseInt(arrows[3], -1);
                if (turnArrowLeftRes > -1) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reads only the bitmap's bounds without decoding pixels. The pixel height is
                    // then treated as dp and scaled by the display density.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), turnArrowLeftRes, options);

                    int h = options.outHeight;

                    // convert the dimension to pixels
                    arrowSizePx = (int) dpToPx(getApplicationContext(), h);
                }
            }
        }

        // Uses >= because retryCount arrives from the previous attempt. With a limit of 2, a
        // relaunch carrying Retry_Count 2 starts with manual capture already enabled.
        if (manualCaptureAllowed && retryCount >= manualCaptureRetryCount) {
            manualCaptureEnabled = true;
        }
    }

    private boolean offlineBackgroundCall = false;

    public static float dpToPx(Context context, float dp) {
        // For example, 24 dp at density 3.0 gives 72 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or permission list counts as granted. Otherwise any single permission not
        // granted returns false.
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static JSONObject buildMetaData(String avg_score, String operationTime, String deviceId, String deviceVersion, String faceMaskScore, long captureTime, Rect boundingBox, String faceFocusScore) {
        // Clears the capture start time as a side effect. Blank score strings are omitted,
        // captureTime is written only when positive, and detectedRect is always present, with
        // zeros when no bounding box is given. Callers pass scores as score + "", for example
        // "0.93", so those are never blank.
        CommonUtils.setCapturestarttimeNull();
        JSONObject jsonObject = new JSONObject();
        try {
            if (!StringHelper.isBlank(avg_score)) {
                jsonObject.put("avg_score", avg_score);
            }
            if (!StringHelper.isBlank(faceMaskScore)) {
                jsonObject.put("faceMaskScore", faceMaskScore);
            }
            if (!StringHelper.isBlank(faceFocusScore)) {
                jsonObject.put("faceFocusScore", faceFocusScore);
            }
            jsonObject.put("face_detection_method", "Passive");
            if (!StringHelper.isBlank(operationTime)) {
                jsonObject.put("operationTime", operationTime);
            }
            if (captureTime > 0) {
                jsonObject.put("captureTime", String.valueOf(captureTime));
            }
            if (boundingBox != null) {
                JSONObject rect = new JSONObject();
                rect.put("right", String.valueOf(boundingBox.right));
                rect.put("top", String.valueOf(boundingBox.top));
                rect.put("left", String.valueOf(boundingBox.left));
                rect.put("bottom", String.valueOf(boundingBox.bottom));
                jsonObject.put("detectedRect", rect);

            } else {
                JSONObject rect = new JSONObject();
                rect.put("right", "0");
                rect.put("top", "0");
                rect.put("left", "0");
                rect.put("bottom", "0");
                jsonObject.put("detectedRect", rect);
            }
        } catch (JSONException e) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
        }
        return jsonObject;
    }

    @Override
    public void onFrameProcessed(InputImage inputImage, List list, Bitmap bitmap) {
        // After the done button is pressed, frames are ignored.
        if (submitted) {
            return;
        }
        // The first processed frame of the attempt stamps the capture start time.
        if (CommonUtils.getCapturestarttime() == 0L) {
            CommonUtils.setCapturestarttime();
        }
        // Hidden on each frame. The UI block below shows it again when manual capture applies.
        captureButton.setVisibility(View.INVISIBLE);

        // Until models are present, frames are not analysed. A stored public key triggers a
        // restart. Once models are ready, resumeAfterDownload performs its one-shot restart if one
        // is pending.
        if (!ImageProcessingSDK.isModelDownloaded && !faceProcessor.passiveModelDownloaded) {

            if (!StringHelper.isBlank(SessionStore.loadFacePreviousPublicKey(this))) {
                Log.d(TAG, "Key received ...restarting face detection");
                restartDetection();
            }
        } else {
            resumeAfterDownload();

            // Returns whether brightness is within range. It uses the fixed level 250 and the
            // configured debugLevel.
            boolean inLightingRange = frameAnalyzer.analyzeBrightness(bitmap, 250, FaceProcessor.debugLevel);

            // Also sets headTooLow and headTooHigh, which pick the pose hint below.
            boolean isFacingForward = frameAnalyzer.checkFacePose(list);

            boolean isTooDark = frameAnalyzer.checkFaceRegion(inputImage, list, bitmap);

            boolean faceTooClose = false;
            boolean faceTooFar = false;
            // Frames with lighting out of range push lightIncorrectCount up. A good frame resets it
            // to 0 unless the count is between 4 and 9, in which case it keeps rising to 10 and
            // then resets. A burst of 4 or more bad frames therefore keeps the light message
            // (shown above 5) up for several good frames.
            if (!inLightingRange) {
                lightIncorrectCount++;
            } else {
                // For example, two bad frames raise the count to 2 and one good frame resets it to
                // 0, so short flickers never show the light message.
                if (lightIncorrectCount > 3 && lightIncorrectCount < 10) {
                    lightIncorrectCount++;
                } else {
                    lightIncorrectCount = 0;
                }
            }

            // Raises the priority of whichever thread delivers frames.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            if (!list.isEmpty()) {
                // A frame with a face resets the empty-frame run, feeds FaceProcessor, and
                // refreshes the heartbeat timestamp.
                noFaceCount = 0;
                faceProcessor.processFrame(inputImage, list, frameAnalyzer, bitmap);
                startTime = System.currentTimeMillis();
                // The face fills the coverage area but is not fully inside the oval, which produces
                // the "move away" message. Insufficient coverage produces "move closer".
                faceTooClose = !faceProcessor.allInsideOval && faceProcessor.coverageFull;
                faceTooFar = !faceProcessor.coverageSufficient;
            } else {
                noFaceCount++;
                // History is cleared once, on exactly the second consecutive empty frame, not on
                // every later one.
                if (noFaceCount == 2) {
                    if (faceProcessor != null) {
                        if (faceProcessor.recentFaces != null) {
                            Log.d(TAG, "FACE clear history : " + noFaceCount);
                            faceProcessor.clearHistory();
                        }
                    }
                }
            }

            // Effectively final copies so the UI lambda can read them.
            boolean finalFaceTooClose = faceTooClose;
            boolean finalFaceTooFar = faceTooFar;

            runOnUiThread(() -> {

                // Only one hint is shown, chosen in fixed priority: lighting, multiple faces, pose
                // (down, up, then look straight), darkness, too close, too far.
                String errMsg = "";

                if (lightIncorrectCount > 5) {
                    errMsg = "" + lightErrorMsg;
                } else if (list.size() > 1) {
                    errMsg = "" + multipleFacesMsg;
                } else if (!isFacingForward) {
                    if (frameAnalyzer.headTooLow) {
                        errMsg = "" + moveHeadDownMsg;
                    } else if (frameAnalyzer.headTooHigh) {
                        errMsg = "" + moveHeadUpMsg;
                    } else {
                        errMsg = "" + lookStraightMsg;
                    }
                } else if (isTooDark) {
                    errMsg = "" + darkErrorMsg;
                } else if (finalFaceTooClose) {
                    errMsg = "" + moveAwayMsg;
                } else if (finalFaceTooFar) {
                    errMsg = "" + moveCloserMsg;
                }

                boolean highlightText;
                // Without an error, text is refreshed only when frameCounter reaches 1, which is
                // every other frame. Any error forces the refresh. In debug builds the statistics
                // are appended after this decision.
                frameCounter++;
                if (frameCounter == 2) {
                    frameCounter = 0;
                    highlightText = false;
                } else {
                    highlightText = true;
                }

                if (!StringHelper.isBlank(errMsg)) {
                    highlightText = true;
                }

                if (ImageProcessingSDK.isEnableDebug()) {
                    String dbg = "Mean: " + String.format("%.2f", frameAnalyzer.meanBrightness) +
                            "\n% Above: " + String.format("%.2f", frameAnalyzer.brightPercent) +
                            "% Thresh: " + String.format("%.2f", frameAnalyzer.adjustedThreshold) +
                            "\n Dark: " + String.format("%.2f", frameAnalyzer.darkPercent) +
                            "\n Y: " + String.format("%.2f", frameAnalyzer.headYaw) +
                            " Nose top%: " + String.format("%.2f", frameAnalyzer.noseBaseRatio) +
                            "\n Face Mask Score: " + String.format("%.2f", faceMaskScore) +
                            "\n Face Focus Score: " + String.format("%.2f", focusScore);

                    if (!StringHelper.isBlank(errMsg)) {
                        errMsg += "\n" + dbg;
                    } else {
                        errMsg = dbg;
                    }
                }

                if (highlightText && !TextUtils.isEmpty(errMsg)) {

                    // Once the success message is displayed, frame hints no longer replace it.
                    if (!resultDisplayed) {

                        modelText.setText(errMsg);
                        headerMessages.setBackground(getDrawable(R.drawable.background_message_style));
                        headerMessages.setVisibility(View.VISIBLE);
                    }
                }

                try {
                    Log.d(TAG, "onFaceProcessed");

                    boolean maskDetected = faceProcessor.maskDetected;
                    // The oval and outline logic below runs only while neither the maskDetected
                    // flag nor outOfFocus is set. Those two flags select the mask and focus hints
                    // further down.
                    if (!maskDetected && !faceProcessor.outOfFocus) {
                        // Oval styling needs more than one recent face and a session still in the
                        // Running state. Otherwise control falls to the lost-face handling below.
                        if (faceProcessor.getRecentFaceCount() > 1 &&
                                faceProcessor.currentState != null &&
                                faceProcessor.currentState.state == FaceProcessor.SessionState.Running) {
                            ovalView.setVisibility(View.VISIBLE);

                            float ovalWidth = ovalView.getWidth();
                            float ovalHeight = ovalView.getHeight();

                            ovalHeight = ovalWidth * 4f / 3f;

                            float verticalMargin = (ovalView.getHeight() - ovalHeight) / 2f;

                            float vertical = (verticalMargin + faceProcessor.horizontalMargin * ovalHeight) * 100f / ovalView.getHeight();

                            // Same 3:4 oval computation as in onResume, but the vertical fraction
                            // is also written back to faceProcessor.verticalMargin, so
                            // FaceProcessor holds the same margins as the drawn oval.
                            faceProcessor.verticalMargin = vertical / 100f;

                            ovalView.ovalBounds = new RectF(
                                    ovalView.getWidth() * faceProcessor.horizontalMargin, //left
                                    ovalView.getHeight() * faceProcessor.verticalMargin, //top
                                    ovalView.getWidth() * (1f - faceProcessor.horizontalMargin), //right
                                    ovalView.getHeight() * (1 - faceProcessor.verticalMargin) //bottom
                            );

                            ovalView.postInvalidate();

                            faceHorizontalMargin = faceProcessor.horizontalMargin;
                            faceVerticalMargin = faceProcessor.verticalMargin;

                            // Runs only on the first steady frame: the 15-second init timer is
                            // replaced by a 20-second processing timer.
                            if (!progressStarted) {
                                progressStarted = true;
                                cancelInitTimer();
                                startProcessingTimer(20);
                            }

                            // Capture-ready region: liveness mode with the face inside the oval
                            // and large enough.
                            if (mode == FaceProcessor.CaptureMode.LivenessPrediction && faceProcessor.allInsideOval && faceProcessor.coverageSufficient) {
                                if (manualCaptureAllowed && manualCaptureEnabled) {
                                    // Keeps the current frame so a tap on the now-visible button
                                    // can submit it.
                                    lastFrameBitmap = bitmap;
                                    captureButton.setVisibility(View.VISIBLE);
                                } else {
                                    captureButton.setVisibility(View.INVISIBLE);
                                }
                                // All three per-frame checks must pass to show detected styling:
                                // the progress animation for custom UI (started only if not
                                // already running), otherwise the detected oval colour.
                                if (faceProcessor.frameUsable && faceProcessor.eyesOpen && faceProcessor.frameAccepted) {
                                    if (showCustomUi && outlineImageRes > -1) {
                                        outlineImageView.setVisibility(View.VISIBLE);
                                        outsideOutlineImageView.setVisibility(View.VISIBLE);
                                        ovalView.setVisibility(View.GONE);
                                        if (progressAnimation == null || !progressAnimation.isRunning()) {
                                            startProgressAnimation();
                                        }
                                    } else {
                                        outlineImageView.setVisibility(View.GONE);
                                        outsideOutlineImageView.setVisibility(View.GONE);
                                        ovalView.setVisibility(View.VISIBLE);
                                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedOutlineColor), (int) (detectedOutlineAlpha * 255));
                                    }
                                } else {
                                    if (showCustomUi && outlineImageRes > -1) {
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

                                if (showCustomUi && outlineImageRes > -1) {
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
                            // realOrSpoofText is switched only after more than 5 recent faces, and
                            // its visibility is what gates decisions in onResult. With 5 or fewer
                            // recent faces it keeps its previous state.
                            if (faceProcessor.getRecentFaceCount() > 5) {
                                if (mode == FaceProcessor.CaptureMode.LivenessPrediction && faceProcessor.allInsideOval && faceProcessor.coverageSufficient) {
                                    realOrSpoofText.setVisibility(View.VISIBLE);
                                } else {
                                    realOrSpoofText.setVisibility(View.INVISIBLE);
                                }
                            }
                            // Skips the lost-face handling below for this frame.
                            return;
                        }
                        // Tracking was running but the steady-face condition failed, so the
                        // outline goes back to its undetected look.
                        if (progressStarted) {

                            if (showCustomUi && outlineImageRes > -1) {
                                outlineImageView.setVisibility(View.GONE);
                                outsideOutlineImageView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);
                                stopProgressAnimation();
                            } else {
                                outlineImageView.setVisibility(View.GONE);
                                outsideOutlineImageView.setVisibility(View.GONE);
                                if (noFaceCount == 0) {
                                    ovalView.setVisibility(View.VISIBLE);
                                } else {
                                    ovalView.setVisibility(View.VISIBLE);
                                }
                                ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));

                                realOrSpoofText.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else if (maskDetected) { //Mask
                        // This branch runs when the maskDetected flag is set and always shows
                        // maskMsg. In debug mode the text adds the mask and focus scores.
                        Log.d("PassiveFace", "Mask Detetected condition.");
                        String passiveHintLabel = maskMsg;
                        String hintText = ImageProcessingSDK.isEnableDebug()
                                ? passiveHintLabel + "\nFace Mask Score: " + String.format("%.2f", faceProcessor.latestMaskScore) + "\n Face Focus Score: " + String.format("%.2f", faceProcessor.latestFocusScore)
                                : passiveHintLabel;

                        modelText.setText(hintText);
                        headerMessages.setVisibility(View.VISIBLE);
                        ovalView.postInvalidate();
                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                    } else if (faceProcessor.outOfFocus) { //Face not in focus
                        // Mirrors the mask branch, but shows notInFocusMsg.
                        Log.d("PassiveFace", "Not In Focus.");
                        String passiveHintLabel = notInFocusMsg;
                        String hintText = ImageProcessingSDK.isEnableDebug()
                                ? passiveHintLabel + "\nFace Mask Score: " + String.format("%.2f", faceProcessor.latestMaskScore) + "\n Face Focus Score: " + String.format("%.2f", faceProcessor.latestFocusScore)
                                : passiveHintLabel;

                        modelText.setText(hintText);
                        headerMessages.setVisibility(View.VISIBLE);
                        ovalView.postInvalidate();
                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                    }
                } catch (IndexOutOfBoundsException exc) {

                }
            });
        }
    }

    /**
     * Both the capture and the spoof decisions happen only while realOrSpoofText is VISIBLE.
     * onFrameProcessed makes it visible only in LivenessPrediction mode, after more than 5 recent
     * faces, with the face inside the oval and coverage sufficient. In DataCollection mode
     * bindViews hides it, so results only update livenessText.
     */
    @Override
    public void onResult(float liveness, float score, String path, Rect boundingBox, boolean capture, float faceMaskScore, float faceFocusScore) {
        runOnUiThread(() -> {

            // The raw score is always shown in livenessText to four decimals, even when no
            // decision is made.
            livenessText.setText(String.format("%.4f", score));
            if (realOrSpoofText.getVisibility() == View.VISIBLE) {
                String label = scoreLabel(score);
                int labelColor = colorForScore(score);

                this.faceMaskScore = faceMaskScore;
                this.focusScore = faceFocusScore;
                boolean live = isLive(score);

                if (live) {
                    // A live score without a saved image path is downgraded to spoof, and
                    // captureScore keeps only scores that came with an image.
                    if (StringHelper.isBlank(path)) {
                        //Face crop failed...consider as spoof
                        live = false;
                        label = "Spoof";
                        ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                    } else {
                        this.captureScore = score;
                    }
                }

                if (showStatusText) {
                    realOrSpoofText.setText(label);
                    realOrSpoofText.setTextColor(labelColor);
                } else {
                    realOrSpoofText.setText("");
                }

                // FaceProcessor sets capture when a decision is due. Without it, the result only
                // updates labels.
                if (capture) {
                    if (live) { // capture

                        if (showCustomUi && outlineImageRes > -1) {
                            outlineImageView.setVisibility(View.VISIBLE);
                            outsideOutlineImageView.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);
                            stopProgressAnimation();
                            startProgressAnimation();
                        } else {
                            outlineImageView.setVisibility(View.GONE);
                            outsideOutlineImageView.setVisibility(View.GONE);
                            ovalView.setVisibility(View.VISIBLE);
                            ovalView.outlineColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedOutlineColor), (int) (detectedOutlineAlpha * 255));
                        }

                        // Decodes the saved image at full ARGB_8888 quality. If the file cannot be
                        // decoded, nothing further happens for this result.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        final Bitmap savedBitmap = BitmapFactory.decodeFile(path, options);

                        if (savedBitmap != null) {

                            Bitmap croppedBitmap = cropAndOverlay(savedBitmap);

                            try {
                                FaceDetectionActivity.faceBitmap = savedBitmap;
                                if (croppedBitmap != null) {
                                    FaceDetectionActivity.processedFaceBitmap = FaceDetectionActivity.ovalFaceBitmap = croppedBitmap;
                                } else {
                                    FaceDetectionActivity.processedFaceBitmap = FaceDetectionActivity.ovalFaceBitmap = savedBitmap;
                                }

                                // Metadata built from this result, including its bounding box and
                                // scores.
                                imageConfigJson = buildMetaData(score + "", String.valueOf(CommonUtils.getEndTime()), ClientState.getLocation(), ClientState.getTimezone(), this.faceMaskScore + "", CommonUtils.getCapturetime(), boundingBox, focusScore + "");

                                // The first successful result is reported only once. doNotCapture
                                // mode records it without reporting.
                                if (!callbackSuccess) {
                                    if (!doNotCapture) {
                                        averageScore = score;
                                        onCaptureSuccess();
                                    }
                                }
                            } catch (Exception exc) {
                                // Any failure while preparing the capture cancels the whole
                                // attempt.
                                DebugLogger.log(TAG, "onCameraFrame storeResultImages Exc: " + exc.getMessage());
                                onCancel();
                            }
                        }

                    } else { //Spoof
                        // Scores within 0.1 below the liveness threshold are tolerated for a few frames

                        boolean nearThreshold = score > (livenessThreshold - 0.1);

                        if (nearThreshold && nearThresholdCount <= 10) {
                            nearThresholdCount++;
                        } else {
                            // Only scores below spoofThreshold fail the attempt. If spoofThreshold
                            // were 0.5 with liveness at 0.9, a score of 0.7 past the tolerance
                            // would do nothing.
                            boolean spoofDetected = isBelowSpoofThreshold(score);

                            if (spoofDetected) {

                                // Cached face images are cleared before a spoof is reported.
                                FormKeyManager.faceImageCache.clear();

                                if (!doNotCapture) {
                                    averageScore = score;
                                    onSpoofDetected();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The detected colour is used only for a live score while the maskDetected flag, which
     * selects the mask hint, is not set.
     */
    private int colorForScore(float score) {
        if (isLive(score) && !faceProcessor.maskDetected) {
            return ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedOutlineColor), (int) (detectedOutlineAlpha * 255));
        }
        return ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
    }

    private void onCaptureSuccess() {
        // Marks success before responding, which blocks repeat success reports from onResult. With
        // manual capture allowed, a success also counts toward retryCount.
        callbackSuccess = true;
        if (manualCaptureAllowed) {
            retryCount++;
        }

        sendResponse(ResponseStatusCode.SUCCESS);
    }

    private void onCancel() {
        // Resets the retry count, reports OPERATION_CANCEL, and closes the screen. sendResponse
        // does not finish the activity for this status, so finish is called here.
        retryCount = 0;
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    private void onSpoofDetected() {
        // Same retry logic as handleTimeout. Past the limit the manual button is unlocked;
        // otherwise LIVE_FACE_NOT_DETECTED is reported.
        if (manualCaptureAllowed) {
            retryCount++;
        }
        if (manualCaptureAllowed && retryCount > manualCaptureRetryCount) {
            manualCaptureEnabled = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        }
    }

    protected void uploadFaceData(String resultLabel) {

        String dataUploadUrl = "";
        String termId = "";
        String merId = "";
        String mpin = "";
        String deviceId = "";

        // Each recognised environment reads the same stored URL preference and sets its own
        // identifier values. Any other environment name leaves everything empty.
        if (dataUploadEnvironment.equalsIgnoreCase("DEMO")) {
            dataUploadUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            termId = "<DEMO_TERMINAL_ID>";
            merId = "<DEMO_MERCHANT_ID>";
            mpin = "<DEMO_PASSWORD>";
            deviceId = "<DEMO_LOGIN_ID>";
        } else if (dataUploadEnvironment.equalsIgnoreCase("UAT")) {
            dataUploadUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            termId = "<UAT_TERMINAL_ID>";
            merId = "<UAT_MERCHANT_ID>";
            mpin = "<UAT_PASSWORD>";
            deviceId = "<UAT_LOGIN_ID>";
        } else if (dataUploadEnvironment.equalsIgnoreCase("KYC")) {
            dataUploadUrl = PreferenceUtils.getPreference(Idm.getContext(), ImageProcessingSDK.PREVIOUS_URL, "");
            termId = "<KYC_TERMINAL_ID>";
            merId = "<KYC_MERCHANT_ID>";
            mpin = "<KYC_PASSWORD>";
            deviceId = "<DEMO_LOGIN_ID>";
        }

        String sessionId = buildSessionId();

        // faceProcessor itself is handed to the task as the source of face data, and onPause then
        // stops calling stopDetection on it.
        new GteEngineUploadFaceZipTask(getApplicationContext(), dataUploadUrl, deviceId, mpin, merId, sessionId, termId, resultLabel, faceProcessor, dataUploadEnvironment).execute();
    }

    private void showResultAndFinish(ResponseStatusCode statusCode) {

        CommonUtils.setCapturestarttimeNull();
        // In doNotCapture mode the activity closes without a preview. Either way, finish is always
        // called.
        if (!doNotCapture) {

            if (!previewLaunched) {

                previewLaunched = true;

                Intent intent = new Intent(VideoIDFaceDetectionActivity.this, FaceImagePreviewActivity.class);

                // These keys are written into the same bundle object that came in with the intent,
                // so the preview receives the original configuration plus these flags.
                bundle.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
                bundle.putBoolean("IS_SUCCESS_CALL_BACK", callbackSuccess);
                bundle.putBoolean("IS_PASSIVE_FACE_DETECTION", true);

                intent.putExtra("FACE_DETECTION_BUNDLE", bundle);
                intent.putExtra("IMAGE_CONFIG_DATA", imageConfigJson.toString());
                intent.putExtra("Retry_Count", retryCount);
                intent.putExtra("Is_Auto_Capture", autoCapture ? "Y" : "N");
                intent.putExtra("Response_Status_Code", statusCode);

                startActivity((intent));
            }
        }
        finish();
    }

    public void sendResponse(ResponseStatusCode statusCode) {
        try {
            // Stops the processing timer and marks the session Finished before anything else, so
            // FaceProcessor ends the session even if later steps fail. Exceptions are caught and
            // printed.
            cancelProcessingTimer();

            faceProcessor.currentState.state = FaceProcessor.SessionState.Finished;

            // Cancellation never uploads face data. Other statuses upload once when enabled.
            if (ResponseStatusCode.OPERATION_CANCEL != statusCode) {

                if (uploadFaceData && !faceDataUploaded) {

                    faceDataUploaded = true;

                    Log.d(TAG, "sendResponseToCaller uploading face data");

                    String label = "";
                    FaceProcessor.LivenessResult result = FaceProcessor.LivenessResult.Default;

                    // Maps the status to a result label: SUCCESS to Real, LIVE_FACE_NOT_DETECTED
                    // to Spoof, OPERATION_TIMEOUT to Timeout. Any other status keeps Default with
                    // an empty label.
                    if (ResponseStatusCode.SUCCESS == statusCode) {
                        result = FaceProcessor.LivenessResult.Real;
                        label = "Real";
                    } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == statusCode) {
                        result = FaceProcessor.LivenessResult.Spoof;
                        label = "Spoof";
                    } else if (ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {
                        result = FaceProcessor.LivenessResult.Timeout;
                        label = "Timeout";
                    }

                    faceProcessor.setResultLabel(result);
                    faceProcessor.setLivenessAverage(averageScore);

                    if (!keepEventHistory) {
                        faceProcessor.eventHistory = faceProcessor.recentFaces;
                    }

                    uploadFaceData(label);
                }

            }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success shows the success style and message and switches the outside
                        // paint to its detected colour. SHOW_PREVIEW_SCREEN then chooses between
                        // the preview activity and delivering images directly.
                        if (ResponseStatusCode.SUCCESS == statusCode) {
                            headerMessages.setVisibility(View.VISIBLE);
                            headerMessages.setBackground(getDrawable(R.drawable.background_success_message_style));
                            resultDisplayed = true;

                            modelText.setText(successMsg);

                            ovalView.outsidePaint.setColor(Color.parseColor("#" + detectedOutsideOutlineColor));
                            ovalView.outsidePaint.setAlpha((int) (detectedOutsideOutlineAlpha * 255));

                            if (showPreviewScreen) {
                                showResultAndFinish(statusCode);
                            } else {
                                try {
                                    if (false) {
                                        throw (IOException) null;
                                    }
                                    // Persists the three shared bitmaps and the auto-capture flag.
                                    // An IOException reports IMAGE_NOT_CAPTURED through a nested
                                    // sendResponse and closes the screen.
                                    FaceImagePreviewActivity.storeResultImages(VideoIDFaceDetectionActivity.this, FaceDetectionActivity.faceBitmap, FaceDetectionActivity.processedFaceBitmap, FaceDetectionActivity.ovalFaceBitmap, autoCapture ? "Y" : "N");
                                } catch (IOException ioExc) {
                                    DebugLogger.log(TAG, "confirmButton storeResultImages Exc: " + ioExc.getMessage());
                                    sendResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED);
                                    finish();
                                    return;
                                }
                                SessionStore.appendImageMetadata("selfie", imageConfigJson);

                                // Result map of face, processed face and oval face data from
                                // SessionStore, keyed by FaceImageType names, plus the
                                // Is_Auto_Capture flag.
                                HashMap<String, String> imagesMap = new HashMap<>();
                                imagesMap.put(FaceImageType.FACE.getFaceImageType(), SessionStore.getDecryptedFaceData());
                                imagesMap.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), SessionStore.getProcessedFaceData());
                                imagesMap.put(FaceImageType.OVAL_FACE.getFaceImageType(), SessionStore.getOvalFaceData());
                                imagesMap.put("Is_Auto_Capture", autoCapture ? "Y" : "N");

                                //Run in background if enabled
                                if (offlineBackgroundCall) {
                                    new FaceDataUploadTask(VideoIDFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, callbackSuccess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                                // Prefers the image-processing response listener and falls back to
                                // the SDK response listener cast to FaceDetectionListener.
                                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(imagesMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                                } else {
                                    ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(imagesMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                                }

                                finish();

                            }

                        } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == statusCode || ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {

                            // Spoof and timeout share this path. Failures use the
                            // fd_preview_screen string rather than SHOW_PREVIEW_SCREEN, and
                            // without a preview they report LIVE_FACE_NOT_DETECTED for timeouts
                            // too.
                            if (offlineBackgroundCall && !offlineCallSent) {
                                offlineCallSent = true;
                                new FaceDataUploadTask(VideoIDFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, callbackSuccess).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            if (previewScreenMode.equalsIgnoreCase("ENABLE") || previewScreenMode.equalsIgnoreCase("ENABLE_WHEN_FAILED")) {
                                recycleBitmaps();
                                showResultAndFinish(statusCode);
                            } else {
                                if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                                } else {
                                    ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                                }
                                finish();
                            }
                        } else {
                            // Any other status, such as a cancel or IMAGE_NOT_CAPTURED, is passed
                            // on with an empty map. The caller closes the screen.
                            if (ImageProcessingSDK.getInstance() != null && ImageProcessingSDK.getInstance().getImageProcessingResponseListener() != null) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                            } else {
                                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                            }

                        }
                    }

                });

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private Bitmap cropAndOverlay(Bitmap cropImage) {

        // Scales the image to the screen width and crops its sides in proportion to the overflow.
        // For a 1080x1920 screen and a 480x640 image: scaled 1080x1440, imageOffset = -240, bounds
        // 240 to 1320, startXPer = 24000 / 1320 = 18, startXMargin = 18 * 480 / 100 = 86, so the
        // crop is 308x640 taken from x 86.
        ScaledSize newSize = computeScaledSize(VideoIDFaceDetectionActivity.screenWidth, VideoIDFaceDetectionActivity.screenHeight, cropImage.getWidth(), cropImage.getHeight());

        int imageOffset = (int) ((newSize.height - screenHeight) / 2D);

        Rect boundsImageRect = new Rect(-imageOffset, 0, newSize.width - imageOffset, newSize.height);

        // Renders the oval view's current appearance. It needs a laid-out view with non-zero size.
        Bitmap overlayBitmap = captureView(ovalView);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#" + instructionBgColor));
        paint.setAlpha((int) (instructionBgAlpha * 255));
        // SRC_ATOP keeps each overlay pixel's alpha but paints it with instructionBgColor, drawn
        // at the configured background alpha.
        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + instructionBgColor), PorterDuff.Mode.SRC_ATOP));

        Rect existingRect = new Rect(0, 0, cropImage.getWidth(), cropImage.getHeight());

        Rect ovalBitmapSrcRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());

        int existingOffsetX = boundsImageRect.left;
        int existingOffsetY = boundsImageRect.top;

        int existingWidth = boundsImageRect.right;
        int existingHeight = boundsImageRect.bottom;

        int startXPer = ((Math.abs(existingOffsetX) * 100) / existingWidth);
        int startYPer = ((Math.abs(existingOffsetY) * 100) / existingHeight);

        int startXMargin = ((startXPer * existingRect.right) / 100);
        int startYMargin = ((startYPer * existingRect.bottom) / 100);

        Bitmap srcBitmap = Bitmap.createBitmap(cropImage, startXMargin, startYMargin, existingRect.right - (startXMargin * 2), existingRect.bottom - (startYMargin * 2));

        // A mutable copy is required because a Canvas can only draw into a mutable bitmap.
        Bitmap newBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(newBitmap);
        Rect newRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

        // Stretches the whole overlay onto the cropped image.
        canvas.drawBitmap(overlayBitmap, ovalBitmapSrcRect, newRect, paint);

        return newBitmap;
    }

    public static Bitmap captureView(View view) {
        // Draws the view's background, or plain white when it has none, then the view itself into
        // a bitmap of its current size.
        Bitmap overlayBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(overlayBitmap);

        Drawable bgDrawable = view.getBackground();

        if (bgDrawable != null) {
            bgDrawable.draw(overlayCanvas);
        } else {
            overlayCanvas.drawColor(Color.WHITE);
        }

        view.draw(overlayCanvas);

        return overlayBitmap;
    }

    private ScaledSize computeScaledSize(int screenWidth, int screenHeight, int imageWidth, int imageHeight) {
        // Scales both sides by screenWidth / imageWidth, for example 2.25 for a 480-wide image on
        // a 1080-wide screen.
        float ratio = screenWidth / (imageWidth * 1F);

        return new ScaledSize((int) (imageWidth * ratio), (int) (imageHeight * ratio));
    }

    /**
     * Width and height pair in screen pixels, returned by computeScaledSize.
     */
    private class ScaledSize {
        int width;
        int height;

        public ScaledSize(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }
}
